/*
 * Holds the data of one vote as handed to the constructor and returns it unchanged through the
 * Vote getters. All fields are final, so a vote cannot be altered after it is built.
 */
package com.cyteto.v20.workflow.ballot.base;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.workflow.Vote;
import com.cyteto.v20.workflow.WorkflowProperties;
import com.cyteto.v20.workflow.WorkflowUser;

/**
 * A vote as entered by a user.
 */
public class SimpleVote implements Vote {

  private final WorkflowUser voter;
  /**
   * Kept apart from the voter, so a vote cast on someone else's behalf can name both.
   */
  private final WorkflowUser delegator;
  private final boolean agree;
  private final String lastComment;
  private final String comment;
  private final WorkflowProperties workflowProperties;
  /**
   * The dialog document is stored as the reference passed in, so later changes to that document
   * are visible through getVotingDialogData.
   */
  private final Document votingDialogData;

  public SimpleVote( WorkflowUser voter, WorkflowUser delegator, boolean agree, String lastComment,
                     String comment, WorkflowProperties workflowProperties, Document votingDialogData ) {
    this.voter = voter;
    this.delegator = delegator;
    this.agree = agree;
    this.lastComment = lastComment;
    this.comment = comment;
    this.workflowProperties = workflowProperties;
    this.votingDialogData = votingDialogData;
  }

  @Override
  public WorkflowUser getVoter() {
    return voter;
  }

  @Override
  public WorkflowUser getDelegator() {
    return delegator;
  }

  @Override
  public boolean isAgree() {
    return agree;
  }

  @Override
  public String getLastComment() {
    return lastComment;
  }

  @Override
  public String getComment() {
    return comment;
  }

  @Override
  public WorkflowProperties getWorkflowProperties() {
    return workflowProperties;
  }

  @Override
  public Document getVotingDialogData() {
    return votingDialogData;
  }

}
