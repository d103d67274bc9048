package com.cyteto.v20.workflow.osworkflow;

/**
 * Carries the platform's WorkflowException through the OSWorkflow interfaces, whose methods only
 * declare the engine's exception.
 */
public class AdapterWorkflowException extends com.opensymphony.workflow.WorkflowException {

  private static final long serialVersionUID = 1L;

  public AdapterWorkflowException( Throwable cause ) {
    super( cause );
  }

}
