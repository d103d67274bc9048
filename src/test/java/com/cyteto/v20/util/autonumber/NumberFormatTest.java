/*
 * Parses number format templates with Parser.parseNumberFormat and checks the NumberFormat that
 * results. The tests validate numbers against it, order two numbers and count its AUTO element up.
 * One Document without an application is passed to every call.
 */
package com.cyteto.v20.util.autonumber;

import org.junit.Assert;
import org.junit.Test;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;

/**
 * Number formats of auto numbering, as AutoNumber reads them from its definition: which numbers
 * fit, which is higher, and the next number after a given one.
 */
public class NumberFormatTest
{

    private final Document document = new Document( (Application) null );

    /**
     * Returns the first AutoNumberElement among formatElements, and throws AssertionError so that
     * a format without one fails the test.
     */
    private static AutoNumberElement auto( NumberFormat format )
    {
        for ( NumberFormatElement element : format.formatElements ) {
            if ( element instanceof AutoNumberElement ) {
                return (AutoNumberElement) element;
            }
        }
        throw new AssertionError( "no AUTO element" );
    }

    @Test
    public void decimalFormatChecksComparesAndCounts() throws Exception
    {
        // A fixed "INV-" followed by a counter four digits long, filled with zeros.
        NumberFormat format = Parser.parseNumberFormat( "INV-${AUTO:LENGTH=4:FILL=0}", null );

        Assert.assertTrue( format.isValid( "INV-0042", document ) );
        Assert.assertFalse( format.isValid( "XY-0042", document ) );
        // By number, not by text: 0100 is higher than 0099.
        Assert.assertTrue( format.isHigherThan( "INV-0100", "INV-0099", document ) );
        Assert.assertEquals( "INV-0100", format.getHigher( "INV-0099", "INV-0100", document ) );

        AutoNumberElement auto = auto( format );
        // increase works from the previous counter text, turning "0041" into "0042" at the same
        // width; with no previous value it starts at "0001".
        Assert.assertEquals( "0042", auto.increase( document, "0041", null ) );
        Assert.assertEquals( "0001", auto.increase( document, null, null ) );
    }

    @Test
    public void romanNumbersCountInRomanFigures() throws Exception
    {
        NumberFormat format = Parser.parseNumberFormat( "${AUTO:IDTYPE=ROMAN}/${FIXED:TEXT=A}", null );

        Assert.assertTrue( format.isValid( "XIV/A", document ) );
        Assert.assertTrue( format.isHigherThan( "XIV/A", "IX/A", document ) );
        // MCMXCIX is 1999, so the next number is MM, 2000.
        Assert.assertEquals( "MM", auto( format ).increase( document, "MCMXCIX", "/" ) );
    }

    @Test
    public void inconsistentFormatsAreRefused()
    {
        // The texts hold two AUTO elements, an unknown element, and two AUTO elements of different
        // lengths. Each must throw FormatException, and the fail message names any text that
        // parsed anyway.
        String[] malformed = { "${AUTO}${AUTO}", "${BOGUS}", "${AUTO:LENGTH=4}-${AUTO:LENGTH=2}" };
        for ( String text : malformed ) {
            try {
                Parser.parseNumberFormat( text, null );
                Assert.fail( "parsed: " + text );
            } catch ( FormatException expected ) {
                // expected
            }
        }
    }

}
