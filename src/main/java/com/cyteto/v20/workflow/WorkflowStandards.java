/*
 * Defines string constants used as key names for workflow variables, so that code writing a value
 * and code reading it can share one constant instead of repeating the literal.
 */
package com.cyteto.v20.workflow;

public interface WorkflowStandards {

  public static final String ENTRY_VAR = "entry";
  public static final String CLIENT_ID_VAR = "client_id";
  public static final String INITIATOR_VAR = "initiator";
  public static final String INITIATION_DATE_VAR = "initiation_date";

  /**
   * The key stored here is "employee", not "caller", so searching for the literal "caller" will
   * not find values stored under this constant.
   */
  public static final String CALLER_VAR = "employee";
  public static final String POST_VOTE_ACTION_VAR = "post_vote_action";

  public static final String CONTEXT_VAR = "context";
  public static final String COMMENT_VAR = "comment";
  public static final String VOTE_VAR = "vote";
  public static final String AGREE_VAR = "agree";
  public static final String BALLOT_VAR = "ballot";
  public static final String INIT_COMMENT_VAR = "init_comment";
  public static final String COMMENTS_VAR = "comments";
  public static final String LEVEL_VAR = "level";
  public static final String VOTER_VAR = "voter";

}
