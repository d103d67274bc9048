/*
 * Checks BallotsAndMail.isWon and isLost on ballots whose result field is set directly, where null
 * means undecided. Two BinaryBooleanOperator arguments are passed to each call. In every case
 * here, isWon follows the first operator and isLost follows the second.
 */
package com.cyteto.v20.workflow.standard;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

import com.cyteto.v20.common.constants.BinaryBooleanOperator;
import com.cyteto.v20.workflow.Ballot;
import com.cyteto.v20.workflow.BallotMode;
import com.cyteto.v20.workflow.Voter;

/**
 * Deciding a round from its ballots: with OR one decided ballot is enough and undecided ones are
 * ignored; otherwise every ballot must be decided the same way.
 */
public class BallotsAndMailTest
{

    /** A ballot as the ballot manager loads it: undecided (null), won or lost. */
    private static Ballot ballot( final Boolean won )
    {
        // Ballot names differ per outcome ("Btrue", "Bfalse", "Bnull"), and the initializer block
        // sets the inherited result field after construction.
        return new Ballot( null, "wf1", "B" + won, null, new HashSet<Voter>(), BallotMode.ALL, BallotMode.ONE,
                null, null, new Date(), false, false )
        {
            {
                result = won;
            }
        };
    }

    /**
     * The three shared ballots are only read, never voted on, so the tests can reuse them.
     */
    private static final Ballot WON = ballot( Boolean.TRUE );
    private static final Ballot LOST = ballot( Boolean.FALSE );
    private static final Ballot OPEN = ballot( null );

    @Test
    public void anyDecidedBallotDecidesUnderOr() throws Exception
    {
        List<Ballot> ballots = Arrays.asList( WON, OPEN );
        // Under OR, a single won ballot is enough; the open ballot does not block it.
        Assert.assertTrue( BallotsAndMail.isWon( ballots, BinaryBooleanOperator.OR, BinaryBooleanOperator.AND ) );
        // The second operator is OR, but no ballot is lost, so the result is false.
        Assert.assertFalse( BallotsAndMail.isLost( ballots, BinaryBooleanOperator.AND, BinaryBooleanOperator.OR ) );
        // Under OR, one lost ballot makes the set lost even beside a won one.
        Assert.assertTrue( BallotsAndMail.isLost( Arrays.asList( WON, LOST ), BinaryBooleanOperator.AND, BinaryBooleanOperator.OR ) );
        // An empty list has no decided ballot, so it is not won.
        Assert.assertFalse( BallotsAndMail.isWon( Collections.<Ballot>emptyList(), BinaryBooleanOperator.OR, BinaryBooleanOperator.OR ) );
    }

    @Test
    public void allBallotsMustBeDecidedAlikeUnderAnd() throws Exception
    {
        Assert.assertTrue( BallotsAndMail.isWon( Arrays.asList( WON, WON ), BinaryBooleanOperator.AND, BinaryBooleanOperator.OR ) );
        // Under AND, the open ballot stops the set from being won.
        Assert.assertFalse( BallotsAndMail.isWon( Arrays.asList( WON, OPEN ), BinaryBooleanOperator.AND, BinaryBooleanOperator.OR ) );
        // Under AND, a lost ballot also stops the set from being won.
        Assert.assertFalse( BallotsAndMail.isWon( Arrays.asList( WON, LOST ), BinaryBooleanOperator.AND, BinaryBooleanOperator.OR ) );
        // Here AND is the second operator, so isLost needs every ballot lost, as both are.
        Assert.assertTrue( BallotsAndMail.isLost( Arrays.asList( LOST, LOST ), BinaryBooleanOperator.OR, BinaryBooleanOperator.AND ) );
    }
}
