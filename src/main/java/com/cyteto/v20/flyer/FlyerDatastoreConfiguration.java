package com.cyteto.v20.flyer;

import com.cyteto.v20.datastore.DatastoreType;
import com.cyteto.v20.datastore.impl.SnapshotDatastoreConfiguration;

/**
 * Datastore configuration for the folder documents of Flyer.
 */
public class FlyerDatastoreConfiguration extends SnapshotDatastoreConfiguration {

	private final static long serialVersionUID = 1;

	public FlyerDatastoreConfiguration() {

		setType( DatastoreType.SQL );
		// Must equal FlyerTemplates.DATASTORE_NAME, the datastore of the Folder template.
		setName( FlyerTemplates.DATASTORE_NAME );
		setJDBC( "Default" );

		setTablePrefix( "flyr" );
		setColumnPrefix( "flyr" );
		setSystemPrefix( "flyr" );

		setMultiClientTablePrefix( "flr" );
		setMultiClientSystemPrefix( "flrxref" );

		setFullFeatured( true );
		setUseCache( true );
		setSupportCheckStructure( true );
		setInitClient( false );

	}

}
