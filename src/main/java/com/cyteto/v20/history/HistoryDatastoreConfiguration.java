/*
 * Preset configuration for the SQL datastore named History on the Default JDBC connection. It uses
 * hist and hi prefixes for tables, columns and system tables, turns structure checking on and
 * caching off, and skips client initialization.
 */
package com.cyteto.v20.history;

import com.cyteto.v20.datastore.DatastoreType;
import com.cyteto.v20.datastore.impl.SnapshotDatastoreConfiguration;

public class HistoryDatastoreConfiguration extends SnapshotDatastoreConfiguration {

	
	private static final long serialVersionUID = 1L;

	
	
	public HistoryDatastoreConfiguration() {

		setType( DatastoreType.SQL );
		setName( "History" );
		setJDBC( "Default" );
		setTablePrefix( "hist" );
		setColumnPrefix( "hist" );
		setSystemPrefix( "hist" );
		setMultiClientTablePrefix( "hi" );
		setMultiClientSystemPrefix( "hixref" );
		setFullFeatured( true );
		setUseCache( false ); // caching is off
		setSupportCheckStructure( true );
		setInitClient( false );
	}
	

}
