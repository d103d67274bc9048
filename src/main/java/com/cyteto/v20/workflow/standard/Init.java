/*
 * Initialises a new workflow instance. It persists the post-vote action argument and the comment
 * variables, sets level 1, and records the initiator's id, client id and initiation time. It then
 * runs the workflow class's level-1 init actions and creates the first-level ballots and mail
 * through BallotsAndMail. When those were created, the workflow still exists and the config asks
 * for it, an "apply" log entry with the initiation comment is written.
 */
package com.cyteto.v20.workflow.standard;

import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.WorkflowContainer;
import com.cyteto.v20.workflow.WorkflowStandards;
import com.cyteto.v20.workflow.WorkflowUser;
import com.cyteto.v20.workflow.functions.AbstractFunction;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;

/**

 Initialize workflow

 */
public class Init extends AbstractFunction implements WorkflowStandards,
    FunctionProvider
{

  @Override
  public void execute( ContextData contextData )
      throws com.opensymphony.workflow.WorkflowException
  {

    try
    {

      contextData.persistArg( "post_vote_action" );

      contextData.persistVar( "init_comment" );
      contextData.persistVar( "comments" );

      int level = 1;
      // The ballot conditions and the level transitions read this level later.
      contextData.persist( "level", new Value( level ) );

      WorkflowUser user = contextData.getContext().getCallingUser();

      contextData.persist( "initiator",
          new Value( user.getId().intValue() ) );

      contextData.persist( "client_id", new Value( user.getClientId() ) );

      DateTime now = contextData.getApplication()
          .getLocalTime().now();
      contextData.persist( "initiation_date", new Value( now ) );

      // The init actions run after the context values are persisted, so they can read them.
      contextData.getWorkflowClass().initActions( contextData, level );

      if ( BallotsAndMail.create( level, contextData ) )
      {
        // Logging goes ahead only if the container still knows this workflow id after ballot
        // creation.
        if ( WorkflowContainer.getInstance()
            .checkWorkflowStillExisting( contextData.getWorkflowId() ) )
        {
          if ( contextData.getWorkflowConfig().getLogOnInit() )
          {
            try
            {
              String type = "apply";
              String description = "";
              Value comment = contextData.unpersist( "init_comment" );
              // The comment comes from "init_comment", then from "comment", and is an empty string
              // if neither is set.
              if ( comment == null )
                comment = contextData.unpersist( "comment" );
              BallotsAndMail.workflowLogEntry( type, description, comment == null ? "" : comment.stringValue(), contextData );
            }
            catch ( Exception ex )
            {
              // A logging failure is logged and swallowed, so it does not abort initialisation.
              BsmLogger.logger.error( "Error while notifying", ex );
            }
          }
        }
      }

    }
    catch ( com.cyteto.v20.workflow.WorkflowException ex )
    {
      // Converts the application exception to the OSWorkflow exception this method declares.
      throw new WorkflowException( ex );
    }

  }

}
