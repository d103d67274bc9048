package com.cyteto.v20.workflow;

/**
 * Thrown when a vote arrives for a ballot whose workflow has already ended.
 */
public class WorkflowHasEndedException extends WorkflowException {

  private static final long serialVersionUID = 1L;

  public WorkflowHasEndedException() {
    super( "The workflow has ended" );
  }

}
