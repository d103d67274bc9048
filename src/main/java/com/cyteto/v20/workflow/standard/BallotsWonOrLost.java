/*
 * Decides whether the ballots of the current voting level were won or lost. It reads the persisted
 * "level" and takes that level's ballot configs, agreement and disagreement operators and
 * no-voters action from the workflow config. If the level has no voters, the configured no-voters
 * action gives the answer. Otherwise the workflow's ballots are loaded from the ballot manager and
 * BallotsAndMail judges them. Subclasses supply the won flag to ask for either outcome.
 */
package com.cyteto.v20.workflow.standard;

import com.cyteto.v20.J;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.common.constants.BinaryBooleanOperator;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.workflow.ActionOnNoVoters;
import com.cyteto.v20.workflow.Ballot;
import com.cyteto.v20.workflow.BallotConfig;
import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.WorkflowConfig;
import com.cyteto.v20.workflow.ballot.BallotManager;
import com.cyteto.v20.workflow.functions.AbstractCondition;
import com.cyteto.v20.workflow.osworkflow.util.OsWorkflowUtils;
import com.opensymphony.workflow.WorkflowException;

import java.util.Collection;

public abstract class BallotsWonOrLost extends AbstractCondition
{

  public boolean passesCondition( ContextData contextData, boolean won )
      throws WorkflowException
  {

    // The "level" value must already be persisted; Init stores 1, and NextLevel and PrevLevel
    // change it.
    int level = contextData.unpersist( "level" ).intValue();

    WorkflowConfig workflowConfig = contextData.getWorkflowConfig();
    Collection< BallotConfig > ballotConfigs = null;
    BinaryBooleanOperator agreementsCombined = null;
    BinaryBooleanOperator disAgreementsCombined = null;
    boolean hasNextLevel = false;
    ActionOnNoVoters.Action actionOnNoVoters = null;

    // Levels 1 and 2 have their own settings, and every level above 2 shares the third set. A
    // level of 0 or below matches no branch, so the configs, operators and no-voters action stay
    // null.
    if ( level == 1 )
    {

      ballotConfigs = workflowConfig.getBallots1();
      // If an operator name cannot be resolved, agreements default to AND and disagreements
      // default to OR.
      agreementsCombined = op( workflowConfig.getAgreements1Combined(),
          BinaryBooleanOperator.AND );
      disAgreementsCombined = op( workflowConfig.getDisagreements1Combined(),
          BinaryBooleanOperator.OR );
      // hasNextLevel is true only when the next level has ballot configs. Only the
      // ApproveIfAnotherRoundExists action reads it, and it stays false for level 3 and above.
      hasNextLevel = workflowConfig.getBallots2().size() > 0;
      actionOnNoVoters = workflowConfig.getActionOnNoVoters1();

    }
    else if ( level == 2 )
    {

      ballotConfigs = workflowConfig.getBallots2();
      agreementsCombined = op( workflowConfig.getAgreements2Combined(),
          BinaryBooleanOperator.AND );
      disAgreementsCombined = op( workflowConfig.getDisagreements2Combined(),
          BinaryBooleanOperator.OR );
      hasNextLevel = workflowConfig.getBallots3().size() > 0;
      actionOnNoVoters = workflowConfig.getActionOnNoVoters2();

    }
    else if ( level > 2 )
    {

      ballotConfigs = workflowConfig.getBallots3();
      agreementsCombined = op( workflowConfig.getAgreements3Combined(),
          BinaryBooleanOperator.AND );
      disAgreementsCombined = op( workflowConfig.getDisagreements3Combined(),
          BinaryBooleanOperator.OR );
      actionOnNoVoters = workflowConfig.getActionOnNoVoters3();

    }

    boolean votersFound = OsWorkflowUtils.hasVoters( contextData, level,
        workflowConfig, ballotConfigs );
    if ( !votersFound )
    {

      String noVotersMarker = "no-voters-" + level;
      // The per-level marker makes sure "No voters found" is logged only once per level, however
      // often this condition is evaluated.
      if ( J.isNull( contextData.unpersist( noVotersMarker ) ) )
      {
        contextData.persist( "no-voters-" + level, new Value( true ) );
        String description = "";
        BallotsAndMail.workflowLogEntry( "No voters found", description, null,
            contextData );
      }

      boolean wonOnNoVoters = false;

      // A missing no-voters action is treated as Reject.
      if ( actionOnNoVoters == null )
        actionOnNoVoters = ActionOnNoVoters.Action.Reject;

      if ( actionOnNoVoters == ActionOnNoVoters.Action.Approve )
      {
        wonOnNoVoters = true;
      }
      else if ( actionOnNoVoters == ActionOnNoVoters.Action.ApproveIfAnotherRoundExists )
      {
        wonOnNoVoters = hasNextLevel;
      }
      else if ( actionOnNoVoters == ActionOnNoVoters.Action.Reject )
      {
        wonOnNoVoters = false;
      }

      // The won and lost checks give opposite answers here. For example, with Approve, asking won
      // returns true and asking lost returns false.
      return won ? wonOnNoVoters : !wonOnNoVoters;

    }

    try
    {

      BallotManager ballotManager = contextData.getContext()
          .getBallotManager();

      Collection< Ballot > ballots = ballotManager
          .getWorkflowBallots( contextData.getWorkflowId() );

      if ( won )
        return BallotsAndMail.isWon( ballots, agreementsCombined,
            disAgreementsCombined );
      else
        return BallotsAndMail.isLost( ballots, agreementsCombined,
            disAgreementsCombined );

    }
    catch ( com.cyteto.v20.workflow.WorkflowException ex )
    {
      // Wraps the application's WorkflowException in the OSWorkflow exception this method
      // declares.
      throw new WorkflowException( ex );
    }

  }

  /**
   * Resolves an operator by name; if the name is unknown, it logs the error and returns the given
   * default.
   */
  private BinaryBooleanOperator op( String op, BinaryBooleanOperator defaultValue )
  {
    try
    {
      return BinaryBooleanOperator.forName( op );
    }
    catch ( ClassNotFoundException ex )
    {
      BsmLogger.logger.error( ex.getMessage(), ex );
      return defaultValue;
    }
  }

}
