/*
 * Applies the current level's ActionOnRejection setting to move the workflow to another voting
 * level. ForwardOneRound advances as NextLevel does, but only when the next level is configured
 * and allowed. BackOneRound and BackToFirstRound lower the level, delete the current ballots,
 * create ballots for the new level and log "Previous level". The result is true when either a
 * forward move or a back action was carried out.
 */
package com.cyteto.v20.workflow.standard;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.workflow.ActionOnRejection;
import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.WF;
import com.cyteto.v20.workflow.WorkflowConfig;
import com.cyteto.v20.workflow.WorkflowStandards;
import com.cyteto.v20.workflow.functions.AbstractCondition;
import com.cyteto.v20.workflow.osworkflow.functions.DeleteBallots;
import com.opensymphony.workflow.WorkflowException;

public class PrevLevel extends AbstractCondition implements WorkflowStandards
{

  @Override
  public boolean passesCondition( ContextData contextData )
      throws WorkflowException
  {

    int currentLevel = contextData.unpersist( "level" )
        .intValue();

    // Reject is the default for an unset setting or a level outside 1 to 3. Reject sets neither
    // flag, so the condition returns false and nothing changes.
    ActionOnRejection.Action actionOnRejection = ActionOnRejection.Action.Reject;

    WorkflowConfig workflowConfig = contextData.getWorkflowConfig();

    if ( currentLevel == 1 )
    {
      if ( workflowConfig.getActionOnRejection1() != null )
        actionOnRejection = workflowConfig.getActionOnRejection1();
    }
    else if ( currentLevel == 2 )
    {
      if ( workflowConfig.getActionOnRejection2() != null )
        actionOnRejection = workflowConfig.getActionOnRejection2();
    }
    else if ( currentLevel == 3 )
    {
      if ( workflowConfig.getActionOnRejection3() != null )
        actionOnRejection = workflowConfig.getActionOnRejection3();
    }

    boolean goForward = actionOnRejection != null
        && actionOnRejection == ActionOnRejection.Action.ForwardOneRound;

    boolean goBack = actionOnRejection != null
        && ( actionOnRejection == ActionOnRejection.Action.BackOneRound
        || actionOnRejection == ActionOnRejection.Action.BackToFirstRound );

    if ( goForward )
    {

      boolean hasNextLevel = false;

      // Forwarding is possible only from level 1 or 2, and only into a level that has ballot
      // configs and passes WF.allowTransition.
      if ( currentLevel == 1 )
      {
        hasNextLevel = workflowConfig.getBallots2() != null
            && workflowConfig.getBallots2().size() > 0
            && WF.allowTransition( contextData, 2 );
      }
      else if ( currentLevel == 2 )
      {
        hasNextLevel = workflowConfig.getBallots3() != null
            && workflowConfig.getBallots3().size() > 0
            && WF.allowTransition( contextData, 3 );
      }

      if ( hasNextLevel )
      {
        currentLevel++;
        contextData.persist( "level", new Value( currentLevel ) );
        contextData.getWorkflowClass().initActions( contextData, currentLevel);
        new DeleteBallots().execute( contextData );
        BallotsAndMail.create( currentLevel, contextData );
        BallotsAndMail.workflowLogEntry( "Next level", "", null, contextData );
      }
      else
        goForward = false;

    }
    else if ( goBack )
    {

      // For example, at level 3 BackOneRound gives level 2 and BackToFirstRound gives level 1.
      if ( actionOnRejection == ActionOnRejection.Action.BackToFirstRound )
        currentLevel = 1;
      else if ( actionOnRejection == ActionOnRejection.Action.BackOneRound )
        currentLevel--;
      contextData.persist( "level", new Value( currentLevel ) );
      // The old ballots are deleted before ballots for the new level are created, as on the
      // forward path.
      new DeleteBallots().execute( contextData );
      BallotsAndMail.create( currentLevel, contextData );
      BallotsAndMail.workflowLogEntry( "Previous level", "", null, contextData );

    }

    // A forward action that could not be carried out counts as false, while any back action counts
    // as true.
    return goBack || goForward;

  }

}
