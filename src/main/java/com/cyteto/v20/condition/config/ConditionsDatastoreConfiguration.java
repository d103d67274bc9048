package com.cyteto.v20.condition.config;

import com.cyteto.v20.datastore.DatastoreType;
import com.cyteto.v20.datastore.impl.SnapshotDatastoreConfiguration;

/**
 * Datastore configuration for the Conditions datastore, which holds the ConditionConfig documents
 * read by the condition configuration realm as XML files.
 */
public class ConditionsDatastoreConfiguration extends SnapshotDatastoreConfiguration {

	private static final long serialVersionUID = 1L;

	/**
	 * Name of the conditions datastore, as the condition manager and realm read it.
	 */
	public final static String DATASTORE_NAME = "Conditions";


	public ConditionsDatastoreConfiguration() {
		super();

		setType( DatastoreType.XML );
		setName( DATASTORE_NAME );
		setPath( "config/conditions" );
		setTemplateDirectory( "config/templates/conditions" );
		setUseCache( true );
		setSupportCompoundDocuments( false );
		setSupportCheckStructure( true );
		setInitClient( false );
	}

}
