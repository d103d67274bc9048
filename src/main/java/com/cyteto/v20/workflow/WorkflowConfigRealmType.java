package com.cyteto.v20.workflow;

/**
 * The entity types of the workflow configuration realm.
 */
public class WorkflowConfigRealmType {

	/**
	 * A workflow configuration, stored as document type "WorkflowConfig" in the "WorkflowConfig"
	 * datastore.
	 */
	public static final String WORKFLOW_CONFIG = "WorkflowConfig";

	/**
	 * A group of voters or recipients, stored as document type "WorkflowGroup".
	 */
	public static final String WORKFLOW_GROUP = "WorkflowGroup";

	/**
	 * The configuration of one ballot of a workflow level, stored as document type "BallotConfig".
	 */
	public static final String BALLOT_CONFIG = "BallotConfig";

}
