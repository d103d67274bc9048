/*
 * Round-trips a Ballot through a document made from the first BallotTemplates template: fillIn on
 * a wrapping DocumentBasedBallot writes the ballot, and the constructor taking a UserManager and a
 * document reads it back. USERS resolves each stored voter id, and fails for ids outside 1 to 9.
 * Two tests edit stored fields directly after writing ("Voters", "HasResult", "Result",
 * "ProMode"). They check that an unresolvable voter is skipped, that a stored result is read, and
 * that an unknown pro mode makes loading fail with a WorkflowException.
 */
package com.cyteto.v20.workflow.ballot.persistence;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;

import org.junit.Assert;
import org.junit.Test;

import com.cyteto.v20.access.User;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.workflow.Ballot;
import com.cyteto.v20.workflow.BallotMode;
import com.cyteto.v20.workflow.UserAndGroupId;
import com.cyteto.v20.workflow.UserManager;
import com.cyteto.v20.workflow.Voter;
import com.cyteto.v20.workflow.WorkflowException;
import com.cyteto.v20.workflow.WorkflowUser;
import com.cyteto.v20.workflow.osworkflow.SimpleWorkflowAction;
import com.cyteto.v20.workflow.user.BsmWorkflowUser;
import com.cyteto.v20.workflow.user.SimpleWorkflowUserGroup;

/**
 * Storing and loading a ballot: what DocumentBasedBallot writes into a "Ballot" document it reads
 * back, group voters are regrouped from their "user:group" ids, and a stored ballot with an
 * unknown voting mode is refused.
 */
public class DocumentBasedBallotTest
{

    /** Users 1 to 9 of the client exist, others not. */
    private static final UserManager USERS = new UserManager()
    {
        // Only the user part of the id is checked, so any group part is ignored here.
        @Override
        public WorkflowUser getUser( String clientId, UserAndGroupId id ) throws WorkflowException
        {
            // A null user id is refused the same way as an out-of-range one.
            if ( id.getUserId() == null || id.getUserId() < 1 || id.getUserId() > 9 ) {
                throw new WorkflowException( "Unknown workflow user '" + id + "'" );
            }
            // A fresh user is built on each call, so the equality assertions below rely on users
            // with the same id comparing equal.
            return user( id.getUserId() );
        }
    };

    private static WorkflowUser user( int id )
    {
        return new BsmWorkflowUser( new User( id, "0", null ) );
    }

    private static Document ballotDocument()
    {
        return new Document( new BallotTemplates().create().iterator().next(), null, null, false, true, "0" );
    }

    @Test
    public void storedBallotLoadsWithItsVotersVotesAndAction() throws Exception
    {
        // A group voter, stored as "user:group" ids, whose members 2 and 3 must come back as the
        // same group.
        SimpleWorkflowUserGroup sales = new SimpleWorkflowUserGroup( "Sales", null );
        sales.add( user( 2 ) );
        sales.add( user( 3 ) );
        Ballot ballot = new Ballot( null, "wf7", "Review", "Check the offer",
                new HashSet<Voter>( Arrays.<Voter>asList( user( 1 ), sales ) ), BallotMode.SOME, BallotMode.ONE,
                user( 4 ), new SimpleWorkflowAction( 12, "approve" ), 2, 1, new Date(), true, false );
        // User 1's yes vote is recorded before storing, so loading has to restore votes as well as
        // voters.
        ballot.getYeah().add( user( 1 ) );

        Document document = ballotDocument();
        new DocumentBasedBallot( ballot ).fillIn( document );
        Ballot loaded = new DocumentBasedBallot( USERS, document );

        // The id joins the workflow id and the ballot name with an underscore: "wf7" and "Review"
        // give "wf7_Review".
        Assert.assertEquals( "wf7_Review", loaded.getId() );
        Assert.assertEquals( "wf7", loaded.getWorkflowId() );
        Assert.assertEquals( user( 4 ), loaded.getInitiator() );
        Assert.assertEquals( ballot.getRegisteredVoters(), loaded.getRegisteredVoters() );
        Assert.assertEquals( Collections.singleton( user( 1 ) ), loaded.getYeah() );
        // Only one yes vote exists and no result was stored, so the ballot loads undecided.
        Assert.assertFalse( loaded.hasResult() );
        // user 3 votes for his group, user 1 has voted already
        Assert.assertEquals( Collections.singleton( sales ), loaded.getVoters( user( 3 ) ) );
        Assert.assertFalse( loaded.mayVote( user( 1 ) ) );
    }

    @Test
    public void unknownVoterIsSkippedAndResultRead() throws Exception
    {
        Document document = ballotDocument();
        new DocumentBasedBallot( new Ballot( null, "wf8", "Final", null,
                new HashSet<Voter>( Arrays.<Voter>asList( user( 1 ), user( 2 ) ) ), BallotMode.ALL, BallotMode.ONE,
                user( 1 ), null, new Date(), false, false ) ).fillIn( document );
        // Id 42 is outside 1 to 9, so USERS throws for it; the loaded voters still equal users 1
        // and 2, which shows the entry is skipped rather than failing the load.
        document.getValue( "Voters" ).collectionValue().add( Value.create( "42" ) );
        // These two fields together store a lost result, so user 2 may not vote even though user 2
        // never voted.
        document.setValue( "HasResult", true );
        document.setValue( "Result", false );

        Ballot loaded = new DocumentBasedBallot( USERS, document );
        Assert.assertEquals( new HashSet<Voter>( Arrays.<Voter>asList( user( 1 ), user( 2 ) ) ), loaded.getRegisteredVoters() );
        Assert.assertTrue( loaded.hasResult() );
        Assert.assertFalse( loaded.isWon() );
        Assert.assertFalse( loaded.mayVote( user( 2 ) ) );
    }

    @Test
    public void unknownVotingModeIsRefused() throws Exception
    {
        Document document = ballotDocument();
        new DocumentBasedBallot( new Ballot( null, "wf9", "Vote", null, new HashSet<Voter>(), BallotMode.ALL,
                BallotMode.ALL, user( 1 ), null, new Date(), false, false ) ).fillIn( document );
        // The stored pro mode is overwritten after fillIn so that only the loading side sees the
        // unknown value.
        document.setValue( "ProMode", "Most" );
        try {
            new DocumentBasedBallot( USERS, document );
            Assert.fail( "loaded a ballot with pro mode 'Most'" );
        } catch ( WorkflowException expected ) {
            Assert.assertTrue( expected.getMessage(), expected.getMessage().contains( "pro mode" ) );
        }
    }
}
