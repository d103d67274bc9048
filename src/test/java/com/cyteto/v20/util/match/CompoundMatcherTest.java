package com.cyteto.v20.util.match;

import com.cyteto.v20.util.SimpleCompoundKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/**
 * Picking cached entries by the parts of their keys, as the lists of stored queries and reports
 * do: one matcher a part, ALL for a part that does not matter.
 */
public class CompoundMatcherTest
{

    @Test
    public void keysMatchPartByPart()
    {
        SimpleCompoundKey open = new SimpleCompoundKey( true, false, "Customer" );
        SimpleCompoundKey withInput = new SimpleCompoundKey( true, true, "Customer" );
        SimpleCompoundKey order = new SimpleCompoundKey( false, false, "Order" );

        CompoundMatcher<SimpleCompoundKey> matcher = new CompoundMatcher<>(
                Matchers.ALL, Matchers.equal( false ), Matchers.equal( "Customer" ) );

        List<SimpleCompoundKey> found = new ArrayList<>();
        Iterator<SimpleCompoundKey> i = matcher.findMatching( Arrays.asList( open, withInput, order ) );
        while ( i.hasNext() ) {
            found.add( i.next() );
        }
        Assert.assertEquals( Arrays.asList( open ), found );

        // Parts beyond the matchers are not tested; a missing key matches nothing.
        Assert.assertTrue( new CompoundMatcher<SimpleCompoundKey>( Matchers.equal( false ) ).matches( order ) );
        Assert.assertFalse( matcher.matches( null ) );
        Assert.assertTrue( Matchers.equal( null ).matches( null ) );
    }
}
