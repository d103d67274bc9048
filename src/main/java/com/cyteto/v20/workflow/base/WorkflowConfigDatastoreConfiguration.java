package com.cyteto.v20.workflow.base;

import com.cyteto.v20.datastore.DatastoreType;
import com.cyteto.v20.datastore.impl.SnapshotDatastoreConfiguration;

/**
 * The XML datastore of the workflow configurations (WorkflowConfig, WorkflowGroup, BallotConfig
 * ...). WF.autoUpdate moves older configurations from the config folder into its path.
 */
public class WorkflowConfigDatastoreConfiguration extends SnapshotDatastoreConfiguration {

	private static final long serialVersionUID = 1L;

	public final static String DATASTORE_NAME = "WorkflowConfig";



	public WorkflowConfigDatastoreConfiguration() {
		super();

		setType( DatastoreType.XML );
		setName( DATASTORE_NAME );
		setPath( "config/workflow" );
		setTemplateDirectory( "config/templates/workflow" );
		setUseCache( true );
		setSupportCompoundDocuments( false );
		setSupportCheckStructure( true );
		setInitClient( false );
	}

}
