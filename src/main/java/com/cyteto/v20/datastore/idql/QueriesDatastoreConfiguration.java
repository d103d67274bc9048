package com.cyteto.v20.datastore.idql;

import com.cyteto.v20.datastore.DatastoreType;
import com.cyteto.v20.datastore.impl.SnapshotDatastoreConfiguration;

/**
 * Datastore configuration for the Queries datastore, which stores the Query documents read by
 * the query manager as XML files.
 */
public class QueriesDatastoreConfiguration extends SnapshotDatastoreConfiguration {

	private static final long serialVersionUID = 1L;

	/**
	 * Name of the queries datastore, as the query manager reads it.
	 */
	public final static String DATASTORE_NAME = "Queries";


	public QueriesDatastoreConfiguration() {
		super();

		setType( DatastoreType.XML );
		setName( DATASTORE_NAME );
		setPath( "config/queries" );
		setTemplateDirectory( "config/templates/queries" );
		setUseCache( true );
		setSupportCompoundDocuments( false );
		setSupportCheckStructure( true );
		setInitClient( false );
	}

}
