/*
 * Adapts the OSWorkflow FunctionProvider callback to a single-argument execute. The three-argument
 * execute wraps transient vars, args and property set in a ContextData and hands it to the
 * subclass's execute(ContextData). The other helpers look up workflow users and groups through the
 * user manager, scoped to the application's client id. They wrap the project's own
 * WorkflowException in AdapterWorkflowException, so it surfaces as the OSWorkflow
 * WorkflowException the interface declares.
 */
package com.cyteto.v20.workflow.functions;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.UserAndGroupId;
import com.cyteto.v20.workflow.WorkflowStandards;
import com.cyteto.v20.workflow.WorkflowUser;
import com.cyteto.v20.workflow.WorkflowUserGroup;
import com.cyteto.v20.workflow.osworkflow.AdapterWorkflowException;
import com.cyteto.v20.workflow.osworkflow.BsmActionContext;
import com.cyteto.v20.workflow.osworkflow.util.OsWorkflowUtils;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

public abstract class AbstractFunction
  implements FunctionProvider, WorkflowStandards {


  /**
   * Subclasses put their work here; OSWorkflow reaches it through the three-argument execute
   * below.
   */
  abstract public void execute( ContextData contextData )
    throws WorkflowException;


  @Deprecated
  public WorkflowUser getWorkflowUser( ContextData contextData, String argName )
    throws WorkflowException {

    try {

      // Two-step lookup: the configured arg names a transient variable, and that variable holds
      // the user id as a string. For example, arg value "reviewer" selects
      // transientVars.get("reviewer"), whose value "42" becomes user id 42.
      String user = contextData.getArg( argName );
      String userId = (String) contextData.getTransientVars().get( user );
      WorkflowUser workflowUser =
        contextData.getContext().getUserManager().getUser(
          contextData.getApplication().getClientId(),
          new UserAndGroupId( Value.toInt( userId ) ) );
      return workflowUser;

    } catch( com.cyteto.v20.workflow.WorkflowException e ) {
      // Translates the project exception into the OSWorkflow type this method declares.
      throw new AdapterWorkflowException( e );
    }
  }


  @Deprecated
  public static WorkflowUser getWorkflowUser( PropertySet propertySet,
                                              BsmActionContext context )
    throws WorkflowException {

    try {

      // Unlike the other lookups, reads the user id directly from the fixed "employee" entry of
      // the property set instead of going through an argument.
      String userId = propertySet.getString( "employee" );
      WorkflowUser workflowUser =
        context.getUserManager().getUser( context.getApplication().getClientId(),
                                          new UserAndGroupId( Value.toInt(
                                            userId ) ) );
      return workflowUser;

    } catch( com.cyteto.v20.workflow.WorkflowException e ) {
      throw new AdapterWorkflowException( e );
    }
  }


  public WorkflowUserGroup getWorkflowUserGroup( String groupName,
                                                 boolean withUsers,
                                                 BsmActionContext context )
    throws WorkflowException {
    // withUsers is passed straight to the user manager, and the lookup is limited to the
    // application's client id.
    return context.getUserManager().getUserGroupByName(
      context.getApplication().getClientId(), groupName, withUsers );
  }


  public void execute( Map transientVars,
                       Map args,
                       PropertySet propertySet )
    throws WorkflowException {
    // Entry point called by OSWorkflow; bundles the three maps into one ContextData so subclasses
    // deal with a single object.
    execute( new ContextData( transientVars, args, propertySet ) );
  }


  @Deprecated
  public WorkflowUser getWorkflowUser( String argName,
                                       BsmActionContext context,
                                       Map args,
                                       Map transientVars )
    throws WorkflowException {

    try {

      // Same two-step resolution as the ContextData overload, but the argument is read via
      // OsWorkflowUtils.getArg with this function as owner.
      String user = OsWorkflowUtils.getArg( this, args, argName );
      String userId = (String) transientVars.get( user );
      WorkflowUser workflowUser =
        context.getUserManager().getUser( context.getApplication().getClientId(),
                                          new UserAndGroupId( Value.toInt(
                                            userId ) ) );
      return workflowUser;

    } catch( com.cyteto.v20.workflow.WorkflowException e ) {
      throw new AdapterWorkflowException( e );
    }
  }

}
