package com.cyteto.v20.workflow;

import com.cyteto.v20.document.Document;

/**
 * One agreement or disagreement on a ballot.
 */
public interface Vote {

  /**
   * The user who casts the vote.
   */
  WorkflowUser getVoter();

  /**
   * The user on whose behalf the vote is cast, or null when the voter votes for himself.
   */
  WorkflowUser getDelegator();

  boolean isAgree();

  /**
   * The comment entered with this vote only, or null.
   */
  String getLastComment();

  /**
   * The workflow's accumulated comment.
   */
  String getComment();

  WorkflowProperties getWorkflowProperties();

  /**
   * The data of the voting dialog, or null when the vote was cast without one.
   */
  Document getVotingDialogData();

}
