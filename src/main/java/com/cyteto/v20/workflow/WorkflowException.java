package com.cyteto.v20.workflow;

/**
 * Error of the platform's own workflow layer. The engine's exception of the same simple name is
 * com.opensymphony.workflow.WorkflowException; AdapterWorkflowException carries this one into it.
 */
public class WorkflowException extends Exception {

  private static final long serialVersionUID = 1L;

  public WorkflowException( String message ) {
    super( message );
  }

  public WorkflowException( String message, Throwable cause ) {
    super( message, cause );
  }

  public WorkflowException( Throwable cause ) {
    super( cause );
  }

}
