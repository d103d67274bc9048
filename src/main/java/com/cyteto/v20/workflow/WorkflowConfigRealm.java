package com.cyteto.v20.workflow;

import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.entity.base.AbstractEntityImpl;
import com.cyteto.v20.entity.base.AbstractEntityRealm;
import com.cyteto.v20.workflow.base.WorkflowConfigDatastoreConfiguration;

/**
 * The realm of the workflow configurations: the WorkflowConfig, WorkflowGroup and BallotConfig
 * documents of the "WorkflowConfig" datastore, found by their field "Name".
 */
public class WorkflowConfigRealm extends AbstractEntityRealm implements ServerComponent {


	public WorkflowConfigRealm() {
		super( WorkflowConfigDatastoreConfiguration.DATASTORE_NAME );
	}


	/**
	 * Wraps the document by its type; an unknown type is taken as a workflow configuration.
	 */
	@Override
	protected AbstractEntityImpl create( Document document ) {
		String type = document.getType();
		if ( WorkflowConfigRealmType.WORKFLOW_GROUP.equals( type ) ) {
			return new WorkflowGroup( this, document );
		}
		if ( WorkflowConfigRealmType.BALLOT_CONFIG.equals( type ) ) {
			return new BallotConfig( this, document );
		}
		return new WorkflowConfig( this, document );
	}


	@Override
	public void reload() {
	}

}
