package com.cyteto.v20.workflow.eventlog;

import com.cyteto.v20.datastore.DatastoreType;
import com.cyteto.v20.datastore.impl.SnapshotDatastoreConfiguration;

/**
 * Fixed SQL datastore settings for the event log of workflows and document changes.
 * All prefixes are hard-coded, so changing one makes the store use different tables and columns.
 */
public class EventLogDatastoreConfiguration extends SnapshotDatastoreConfiguration {

	private static final long serialVersionUID = 1L;
	
	
	
	public EventLogDatastoreConfiguration() {
		
		setType( DatastoreType.SQL );
		setName( "EventLog" );
		
		setJDBC( "Default" );
		setTablePrefix( "evl" );
		setColumnPrefix( "evl" );
		setSystemPrefix( "evl" );
		setMultiClientTablePrefix( "el" );
		setMultiClientSystemPrefix( "elxref" );
		
		setFullFeatured( true );
		setUseCache( false );
		setSupportCheckStructure( true );
		setInitClient( false );
		
		
	}
	
	
}
