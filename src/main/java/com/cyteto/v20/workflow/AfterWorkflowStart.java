package com.cyteto.v20.workflow;

/**
 * Callback handed to WorkflowStarting: told when the user cancels the start of a workflow, e.g.
 * in the dialog asking for the initial comment.
 */
public interface AfterWorkflowStart {

  /**
   * The workflow was not started because the user cancelled.
   */
  void wasCancelled();

}
