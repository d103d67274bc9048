package com.cyteto.v20.workflow;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.ActionResult;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.locale.LocalizedString;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Represents a workflow class.
 */
public interface WorkflowClass
    extends VoterResolver {

  /**
   * Shared key names used by implementations. Changing a value means entries written under the old
   * key are no longer found.
   */
  String GENERIC_DOCUMENT_VAR = "genericDocument";
  String GENERIC_STATE_FIELD_VAR = "genericStateField";
  String GENERIC_APPLIED_FOR_STATE_VAR = "genericAppliedForState";
  String GENERIC_ACCEPTED_STATE_VAR = "genericAcceptedState";
  String GENERIC_DENIED_STATE_VAR = "genericDeniedState";
  /**
   * Key under which the state flow configuration is looked up.
   */
  String STATE_FLOW_CONFIG = "stateFlowConfig";
  /**
   * Key for the comment given when the workflow is initialized.
   */
  String INIT_COMMENT = "init_comment";

  /**
   * Get the properties of the workflow.
   *
   * @return Workflow properties.
   */
  WorkflowProperties getWorkflowProperties();

  /**
   * Get the actions.
   *
   * @return List of actions.
   */
  List<Action> getActions();

  /**
   * Reload actions and fields from database objects.
   *
   * @param application Application.
   * @param loggedInUser Logged in user.
   */
  void reloadActionsAndFields(
      Application application,
      WorkflowUser loggedInUser );

  /**
   * Perform an extra action on a ballot.
   * Extra actions do not evaluate the conditions before their execution.
   *
   * @param extraAction Action to be performed.
   * @param ballot Ballot. The extra action will be applied on this ballot and may change
   *               its status.
   * @param context Execution context.
   */
  void performExtraAction( Action extraAction,
                           Ballot ballot,
                           ContextData context );

  /**
   * Perform an action on a ballot.
   *
   * @param action Action to be performed.
   * @param ballot Ballot. The action will be applied on this ballot and may change
   * its status.
   * @param context Execution context.
   * @return Result of the action.
   */
  ActionResult performAction( Action action,
                              Ballot ballot,
                              ContextData context );

  /**
   * Execute init actions.
   *
   * @param context Context.
   * @param workflowId ID of the workflow that shall be initialized.
   * @throws com.opensymphony.workflow.WorkflowException When something went wrong.
   */
  void initActions( ContextData context, int workflowId )
      throws com.opensymphony.workflow.WorkflowException;

  /**
   * Execute approval actions.
   *
   * @param context Context.
   * @throws com.opensymphony.workflow.WorkflowException When something went wrong.
   */
  void approvalActions( ContextData context )
      throws com.opensymphony.workflow.WorkflowException;

  /**
   * Execute rejection actions.
   *
   * @param context Context.
   * @throws com.opensymphony.workflow.WorkflowException When something went wrong.
   */
  void rejectionActions( ContextData context )
      throws com.opensymphony.workflow.WorkflowException;

  /**
   * Execute cancel actions.
   *
   * @param context Context.
   * @throws com.opensymphony.workflow.WorkflowException When something went wrong.
   */
  void cancelActions( ContextData context )
      throws com.opensymphony.workflow.WorkflowException;

  /**
   * Perform actions before a vote is created.
   * Throws VoteInvalidException if the vote is not valid
   * and should not be created.
   *
   * @param context Execution context.
   * @param ballot Ballot.
   * @param vote The vote that is to be created.
   * @throws com.opensymphony.workflow.WorkflowException When something went wrong.
   */
  void beforeVote( ContextData context,
                   Ballot ballot,
                   Vote vote )
      throws com.opensymphony.workflow.WorkflowException, VoteInvalidException;

  /**
   * Perform actions after a change on a ballot occurred.
   *
   * @param context Execution context.
   * @param ballot Ballot.
   * @param vote The vote that happened on the ballot.
   * @throws com.opensymphony.workflow.WorkflowException When something went wrong.
   */
  void afterVote( ContextData context,
                  Ballot ballot,
                  Vote vote )
      throws com.opensymphony.workflow.WorkflowException;

  /**
   * Check if the workflow has started already.
   *
   * @param application Application.
   * @param variables Variables.
   * @return True if the workflow has started.
   */
  boolean hasStarted(
      Application application, Map<String, Object> variables );

  /**
   * Create an instance marker.
   *
   * @param application Application.
   * @param variables Variables.
   * @return Instance marker.
   */
  String createInstanceMarker(
      Application application,
      Map<String, Object> variables );

  /**
   * Create an instance marker.
   *
   * @param contextData Context.
   * @return Instance marker.
   */
  String createInstanceMarker( ContextData contextData );

  /**
   * Get the message pattern that is used to create messages in user inbox.
   *
   * @return Message pattern.
   */
  LocalizedString getMessagePattern();

  /**
   * Get the related document link.
   *
   * @param contextData Context.
   * @return Related document link.
   * @throws com.opensymphony.workflow.WorkflowException When something went wrong.
   */
  DocumentLink getRelatedDocument( ContextData contextData )
      throws com.opensymphony.workflow.WorkflowException;

  /**
   * Load the document related to the workflow.
   *
   * @param contextData Context.
   * @return Related document.
   * @throws com.opensymphony.workflow.WorkflowException When something went wrong.
   */
  Document loadRelatedDocument( ContextData contextData )
    throws com.opensymphony.workflow.WorkflowException;

  /**
   * Get the type of the related document.
   *
   * @return Document type.
   */
  String getRelatedDocumentType();

  /**
   * Return true if the object to which the workflow refers is still valid.
   * Returns always true unless the workflow implementation provides an
   * additional check. For example, a vacation approval workflow may prove
   * that the vacation has not been deleted yet.
   *
   * @param contextData Context.
   * @return True if the related object is still valid.
   */
  boolean isStillValid( ContextData contextData );

  /**
   * Redeclared from VoterResolver. Implementations may throw IllegalArgumentException or the
   * engine's WorkflowException, and callers must handle both.
   */
  @Override
  Set<Voter> getVoters(
      WorkflowGroup group,
      Application application,
      User user,
      ExecutionContext context)
      throws IllegalArgumentException, com.opensymphony.workflow.WorkflowException;

  /**
   * Tells for the given configuration whether voting links are to be created. The decision belongs
   * to the implementation, not to the config alone.
   */
  boolean getCreateVotingLinks(WorkflowConfig config);

  /**
   * Summary information about the workflow instance described by the given context.
   */
  WorkflowInfo getWorkflowInfo(ContextData contextData);

}
