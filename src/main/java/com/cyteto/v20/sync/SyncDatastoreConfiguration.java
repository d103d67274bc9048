/*
 * Fixed settings for the SQL datastore named "Sync", applied in the constructor on top of the
 * snapshot datastore configuration. They cover the "Default" JDBC connection, the table, column
 * and system prefixes, caching, structure checks and the template directory.
 */
package com.cyteto.v20.sync;

import com.cyteto.v20.datastore.DatastoreType;
import com.cyteto.v20.datastore.impl.SnapshotDatastoreConfiguration;

public class SyncDatastoreConfiguration
	extends SnapshotDatastoreConfiguration
{


	private static final long serialVersionUID = 1L;


	public SyncDatastoreConfiguration() {
		setType( DatastoreType.SQL );
		setName( "Sync" );
		setJDBC( "Default" );
		setTablePrefix( "sc" );
		setColumnPrefix( "s" );
		setSystemPrefix( "s" );
		setMultiClientSystemPrefix( "syncxref" );
		setMultiClientTablePrefix( "sync" );
		setFullFeatured( true );
		setUseCache( true );
		setSupportCheckStructure( true );
		setTemplateDirectory( "config/templates/sync" );


		// Marks the datastore as multi-client, with client initialisation switched off.
		setInitClient( false );
		setMultiClientDatastore( true );
	}


}
