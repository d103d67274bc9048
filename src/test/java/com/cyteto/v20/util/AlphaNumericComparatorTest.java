/*
 * Sorts a few Value rows with AlphaNumericValueComparator and checks the text order that results,
 * then tries the plain AlphaNumericComparator on a null and on two equal texts. The expected list
 * shows digit runs compared by their value, so 9 comes before 10. Leading zeros ("09") and letter
 * case only decide between texts that are otherwise equal.
 */
package com.cyteto.v20.util;

import com.cyteto.v20.document.Value;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/**
 * The natural order of report rows: numbers inside texts by their value, letters without regard
 * to case first.
 */
public class AlphaNumericComparatorTest
{

    @Test
    public void reportRowsSortByNumbersInTheirTexts()
    {
        List<Value> rows = new ArrayList<>();
        // The twenty-digit number is beyond the range of a long, and the expected order still puts
        // it last, after 10.
        for ( String text : new String[] { "item 10", "Item 9", "item 9", "Item 100000000000000000000", "item 09b", "Box" } ) {
            rows.add( new Value( text ) );
        }
        rows.sort( new AlphaNumericValueComparator( null ) );

        List<String> sorted = new ArrayList<>();
        for ( Value row : rows ) {
            sorted.add( row.stringValue() );
        }
        Assert.assertEquals( Arrays.asList( "Box", "Item 9", "item 9", "item 09b", "item 10", "Item 100000000000000000000" ), sorted );

        AlphaNumericComparator comparator = new AlphaNumericComparator();
        // A null ranks below the empty string rather than equal to it.
        Assert.assertTrue( comparator.compare( null, "" ) < 0 );
        Assert.assertEquals( 0, comparator.compare( "a1", "a1" ) );
    }
}
