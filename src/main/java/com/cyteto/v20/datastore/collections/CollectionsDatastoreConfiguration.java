/*
 * Configures the XML-backed "Collections" datastore, which reads from config/collections and
 * config/templates/collections with caching, structure checks, history and archive on and compound
 * documents off; its multi-client setting comes from the shared ClientManagerConfig singleton.
 */
package com.cyteto.v20.datastore.collections;

import com.cyteto.v20.datastore.DatastoreType;
import com.cyteto.v20.datastore.impl.SnapshotDatastoreConfiguration;
import com.cyteto.v20.multiclient.ClientManagerConfig;

/**
 * Datastore configuration for the Collections datastore, which stores collections
 * as XML files.
 *
 */
public class CollectionsDatastoreConfiguration extends SnapshotDatastoreConfiguration {

	private static final long serialVersionUID = 1L;

	/**
	 * Name of the collections datastore.
	 */
	public final static String DATASTORE_NAME = "Collections";
	
	
	public CollectionsDatastoreConfiguration() {
		super();
		
		setType( DatastoreType.XML );
		setName( DATASTORE_NAME );
		setPath( "config/collections" );
		setTemplateDirectory( "config/templates/collections" );
		setUseCache( true );
		setSupportCompoundDocuments( false );
		setSupportCheckStructure( true );
		
		// One client-manager value drives both client initialisation and multi-client mode, so the
		// two settings cannot diverge.
		setInitClient( ClientManagerConfig.getInstance().getMultiClientCollections() );
		setMultiClientDatastore( ClientManagerConfig.getInstance().getMultiClientCollections() );

		setSupportHistory( true );
		setSupportArchive( true );
		
	}
	
	
}
