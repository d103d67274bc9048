/*
 * Configures the SQL "Tuning" datastore on the "Default" JDBC connection, with its own table,
 * column and system prefixes, caching and structure checks, and client initialisation turned off.
 * PoolTuning and TestWorker read and write it.
 */
package com.cyteto.v20.datastore.connections;

import com.cyteto.v20.datastore.DatastoreType;
import com.cyteto.v20.datastore.impl.SnapshotDatastoreConfiguration;

/**
 * Datastore configuration for the Tuning datastore, which is used for
 * pool performance tuning tests.
 *
 */
public class TuningDatastoreConfiguration 
		extends SnapshotDatastoreConfiguration {

	private static final long serialVersionUID = 1L;

	public TuningDatastoreConfiguration() {
		
		super();
		
		setType( DatastoreType.SQL );
		setName( "Tuning" );
		setJDBC( "Default" );
		setTablePrefix( "tg" );
		setColumnPrefix( "tu" );
		setSystemPrefix( "tunsys" );
		setMultiClientTablePrefix( "tuning1" );
		setMultiClientSystemPrefix( "tuxref" );
		
		setFullFeatured( true );
		setUseCache( true );
		setSupportCheckStructure( true );
	
		setInitClient( false );
		
	}
	
	
}
