/*
 * Runs Tokenizer.main with a separator, a string indicator and a text, and captures what it
 * prints. It then calls tokenize directly, once with both flags set and once with an empty
 * separator, which must be refused.
 */
package com.cyteto.v20.util;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import junit.framework.TestCase;

public class TokenizerTest extends TestCase {

    public void testMainPrintsOneItemALine() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // System.out is swapped for a UTF-8 buffer and restored in finally, so a failing main does
        // not leave the output redirected for later tests.
        System.setOut( new PrintStream( buffer, true, "UTF-8" ) );
        try {
            // main does not split inside the quotes, and it prints "Paul;Mary" with its quotes
            // still on.
            Tokenizer.main( new String[] { ";", "\"", "Peter;\"Paul;Mary\";Helga" } );
        } finally {
            System.setOut( out );
        }
        assertEquals( Arrays.asList( "Peter", "\"Paul;Mary\"", "Helga" ),
                Arrays.asList( buffer.toString( "UTF-8" ).split( "\\R" ) ) );
    }

    public void testStringIndicatorsRemovedAndEscapeKept() throws Exception {
        // With both flags set, the quotes are removed and the escaped separator stays inside its
        // item, backslash included.
        assertEquals( Arrays.asList( "Paul;Mary", "a\\;b" ),
                Tokenizer.tokenize( "\"Paul;Mary\";a\\;b", ";", "\"", true, true ) );
    }

    public void testEmptySeparatorIsRefused() {
        try {
            Tokenizer.tokenize( "a;b", "", null, false, false );
            fail();
        } catch (Exception e) {
            // The message names the itemSeparator argument.
            assertTrue( e.getMessage().contains( "itemSeparator" ) );
        }
    }
}
