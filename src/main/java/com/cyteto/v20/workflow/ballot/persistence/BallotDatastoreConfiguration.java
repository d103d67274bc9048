/*
 * Configures the SQL snapshot datastore that holds ballots: its name, connection, table, column
 * and system prefixes, and its feature flags are all fixed in the no-argument constructor, so
 * callers need no further setup.
 */
package com.cyteto.v20.workflow.ballot.persistence;

import com.cyteto.v20.datastore.DatastoreType;
import com.cyteto.v20.datastore.impl.SnapshotDatastoreConfiguration;

public class BallotDatastoreConfiguration extends SnapshotDatastoreConfiguration {

	private static final long serialVersionUID = 1L;
	
	
	
	public BallotDatastoreConfiguration() {
		
		setType( DatastoreType.SQL );
		setName( "Ballots" );
		
		setJDBC( "Default" );
		setTablePrefix( "blt" );
		setColumnPrefix( "blt" );
		setSystemPrefix( "blt" );
		setMultiClientTablePrefix( "bl" );
		setMultiClientSystemPrefix( "blxref" );
		
		setFullFeatured( true );
		setUseCache( true );
		setSupportCheckStructure( true );
		setInitClient( false );
		
		
	}
	
	
}
