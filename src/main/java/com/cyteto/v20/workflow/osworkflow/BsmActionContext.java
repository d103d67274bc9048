package com.cyteto.v20.workflow.osworkflow;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.workflow.ActionContext;
import com.cyteto.v20.workflow.UserManager;
import com.cyteto.v20.workflow.WorkflowException;
import com.cyteto.v20.workflow.WorkflowUser;
import com.cyteto.v20.workflow.ballot.BallotManager;
import com.cyteto.v20.workflow.user.BsmWorkflowUser;
import com.opensymphony.workflow.WorkflowContext;

/**
 * The action context of one application: the engine's caller is the application's user, and the
 * workflow functions reach the user and ballot managers through it.
 */
public class BsmActionContext implements ActionContext, WorkflowContext, ApplicationComponent {

  private static final long serialVersionUID = 1L;

  private final Application application;
  private final UserManager userManager;
  private final BallotManager ballotManager;

  public BsmActionContext( Application application, UserManager userManager, BallotManager ballotManager ) {
    this.application = application;
    this.userManager = userManager;
    this.ballotManager = ballotManager;
  }

  @Override
  public Application getApplication() {
    return application;
  }

  /**
   * The application that shows dialogs to the acting user: the same application here.
   */
  public Application getDialogApplication() {
    return application;
  }

  public UserManager getUserManager() {
    return userManager;
  }

  public BallotManager getBallotManager() {
    return ballotManager;
  }

  /**
   * @throws WorkflowException if no user is logged on to the application
   */
  public WorkflowUser getCallingUser() throws WorkflowException {
    if ( application.getUser() == null ) {
      throw new WorkflowException( "No user logged on to the application" );
    }
    return new BsmWorkflowUser( application.getUser() );
  }

  /**
   * The engine records the caller's login with each step.
   */
  @Override
  public String getCaller() {
    return application.getUser().getLogin();
  }

  /**
   * Actions are not run in a transaction that could be rolled back.
   */
  @Override
  public void setRollbackOnly() {
    application.log( "Workflow action requested a rollback, which is not supported" );
  }

}
