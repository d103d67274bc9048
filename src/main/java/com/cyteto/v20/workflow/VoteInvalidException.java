package com.cyteto.v20.workflow;

import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.locale.LocalizeableObject;

/**
 * Thrown by WorkflowClass.beforeVote when a vote must not be counted; the message tells the voter
 * why (BallotManagerController logs getMessageObject()).
 */
public class VoteInvalidException extends BsmException {

  private static final long serialVersionUID = 1L;

  public VoteInvalidException( LocalizeableObject message ) {
    super( message );
  }

}
