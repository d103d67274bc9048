/*
 * Advances the workflow to the next voting level when one is configured and allowed. From level 1
 * or 2, it checks that the next level has ballot configs and that WF.allowTransition permits the
 * move. It then persists the new level, runs its init actions, replaces the ballots and logs "Next
 * level". It returns whether it advanced.
 */
package com.cyteto.v20.workflow.standard;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.WF;
import com.cyteto.v20.workflow.WorkflowConfig;
import com.cyteto.v20.workflow.WorkflowStandards;
import com.cyteto.v20.workflow.functions.AbstractCondition;
import com.cyteto.v20.workflow.osworkflow.functions.DeleteBallots;
import com.opensymphony.workflow.WorkflowException;

public class NextLevel extends AbstractCondition implements WorkflowStandards
{

  @Override
  public boolean passesCondition( ContextData contextData )
      throws WorkflowException
  {

    int currentLevel = contextData.unpersist( "level" ).intValue();
    boolean hasNextLevel = false;

    WorkflowConfig workflowConfig = contextData.getWorkflowConfig();

    // At level 3 or above no branch matches, so the condition fails and nothing changes.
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
      // The new level is persisted before the init actions and ballot creation so they see it, and
      // the old ballots are deleted before the new ones are created.
      currentLevel++;
      contextData.persist( "level", new Value( currentLevel ) );
      contextData.getWorkflowClass().initActions( contextData, currentLevel);
      new DeleteBallots().execute( contextData );
      BallotsAndMail.create( currentLevel, contextData );
      BallotsAndMail.workflowLogEntry( "Next level", "", null, contextData );
    }

    return hasNextLevel;

  }

}
