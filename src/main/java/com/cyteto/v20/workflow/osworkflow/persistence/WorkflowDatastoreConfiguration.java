package com.cyteto.v20.workflow.osworkflow.persistence;

import com.cyteto.v20.datastore.DatastoreType;
import com.cyteto.v20.datastore.impl.SnapshotDatastoreConfiguration;

/**
 * Fixed SQL datastore settings for the workflow instances and their steps (WorkflowEntry, CurrentStep, HistoryStep).
 * All prefixes are hard-coded, so changing one makes the store use different tables and columns.
 */
public class WorkflowDatastoreConfiguration extends SnapshotDatastoreConfiguration {

	private static final long serialVersionUID = 1L;
	
	
	
	public WorkflowDatastoreConfiguration() {
		
		setType( DatastoreType.SQL );
		setName( "Workflow" );
		
		setJDBC( "Default" );
		setTablePrefix( "wfl" );
		setColumnPrefix( "wfl" );
		setSystemPrefix( "wfl" );
		setMultiClientTablePrefix( "wf" );
		setMultiClientSystemPrefix( "wfxref" );
		
		setFullFeatured( true );
		setUseCache( true );
		setSupportCheckStructure( true );
		setInitClient( false );
		
		
	}
	
	
}
