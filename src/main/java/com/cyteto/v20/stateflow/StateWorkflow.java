package com.cyteto.v20.stateflow;

import com.cyteto.v20.workflow.WorkflowClass;

/**
 * A workflow class that decides a change of state of a state flow. Its ballots take their
 * messages from the StateFlow handed in as transient var WorkflowClass.STATE_FLOW_CONFIG.
 */
public interface StateWorkflow extends WorkflowClass {

}
