package com.cyteto.v20.workflow;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;

import org.junit.Assert;
import org.junit.Test;

import com.cyteto.v20.access.User;
import com.cyteto.v20.workflow.ballot.UnregisteredVoterException;
import com.cyteto.v20.workflow.ballot.base.SimpleVote;
import com.cyteto.v20.workflow.user.BsmWorkflowUser;

/**
 * Voting on a ballot is refused before anything is recorded when the user is no voter of it or
 * the ballot is decided already.
 */
public class BallotTest
{

    private static WorkflowUser user( int id )
    {
        return new BsmWorkflowUser( new User( id, "0", null ) );
    }

    private static Ballot ballot( final Boolean decided )
    {
        return new Ballot( null, "wf1", "Review", null, new HashSet<Voter>( Collections.singleton( user( 1 ) ) ),
                BallotMode.ALL, BallotMode.ONE, user( 1 ), null, new Date(), false, false )
        {
            {
                result = decided;
            }
        };
    }

    private static Vote agree( WorkflowUser voter, WorkflowUser delegator )
    {
        return new SimpleVote( voter, delegator, true, null, null, null, null );
    }

    @Test
    public void voteOfANonVoterIsRefused() throws Exception
    {
        Ballot ballot = ballot( null );
        try {
            // voting on behalf of a delegator who is no voter either
            ballot.vote( agree( user( 1 ), user( 2 ) ), null, false );
            Assert.fail( "vote accepted" );
        } catch ( UnregisteredVoterException expected ) {
            Assert.assertTrue( ballot.getYeah().isEmpty() );
        }
    }

    @Test( expected = WorkflowHasEndedException.class )
    public void voteOnADecidedBallotIsRefused() throws Exception
    {
        ballot( Boolean.TRUE ).vote( agree( user( 1 ), null ), null, false );
    }
}
