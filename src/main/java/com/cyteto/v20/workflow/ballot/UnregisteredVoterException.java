package com.cyteto.v20.workflow.ballot;

import com.cyteto.v20.workflow.WorkflowException;

/**
 * Thrown when someone votes on a ballot that does not list him as a voter.
 */
public class UnregisteredVoterException extends WorkflowException {

  private static final long serialVersionUID = 1L;

  public UnregisteredVoterException( String message ) {
    super( message );
  }

}
