/*
 * Collects every combination that CharacterIterator hands to its iterate callback for a range of
 * characters and a length. The two tests check opposite settings of the flags for order and
 * duplicates.
 */
package com.cyteto.v20.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import junit.framework.TestCase;

public class CharacterIteratorTest extends TestCase {

    /**
     * The anonymous subclass appends each combination to result, and start drives the whole run,
     * so the list is complete once start returns.
     */
    private static List<String> combinations( char base, char top, int length, boolean orderMatters, boolean duplicates ) {
        final List<String> result = new ArrayList<String>();
        new CharacterIterator() {
            @Override
            public void iterate( String combination ) {
                result.add( combination );
            }
        }.start( base, top, length, orderMatters, duplicates );
        return result;
    }

    public void testAscendingWithoutDuplicates() {
        // Order does not matter and there are no duplicates, so three letters taken two at a time
        // give 3 pairs, each in ascending order.
        assertEquals( Arrays.asList( "ab", "ac", "bc" ), combinations( 'a', 'c', 2, false, false ) );
    }

    public void testOrderMattersWithDuplicates() {
        // Order matters and duplicates are allowed, so two letters give 2 × 2 = 4 strings.
        assertEquals( Arrays.asList( "aa", "ab", "ba", "bb" ), combinations( 'a', 'b', 2, true, true ) );
    }
}
