package com.cyteto.v20.workflow.osworkflow.functions;

import com.cyteto.v20.workflow.Ballot;
import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.ballot.BallotManager;
import com.cyteto.v20.workflow.functions.AbstractFunction;
import com.opensymphony.workflow.WorkflowException;

/**
 * Deletes all ballots of the workflow, e.g. before the ballots of another round are created.
 */
public class DeleteBallots extends AbstractFunction {

  @Override
  public void execute( ContextData contextData )
    throws WorkflowException {

    BallotManager ballotManager = contextData.getContext().getBallotManager();

    for ( Ballot ballot : ballotManager.getWorkflowBallots( contextData.getWorkflowId() ) ) {
      ballotManager.delete( ballot );
    }
  }

}
