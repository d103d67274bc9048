/*
 * Checks that PreparedString counts the '?' marks of an SQL text and fills each one by its 1-based
 * number. Also checks that DataTokenizer splits on a delimiter and keeps the empty items between
 * delimiters. A third test writes a ValueBasedFormatImpl to its text form and parses it back,
 * comparing the result field by field.
 */
package com.cyteto.v20.util;

import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.datastore.sql.PreparedString;
import com.cyteto.v20.document.format.ValueBasedFormatImpl;

import java.awt.Color;

import org.junit.Assert;
import org.junit.Test;

/**
 * Splitting that keeps empty items, as the SQL text with '?' marks and the stored value based
 * formats need it.
 */
public class DataTokenizerTest
{

    @Test
    public void preparedSqlFillsEveryMark()
    {
        // "??" counts as two marks, so there are four in all; the replacements for marks 2 and 3
        // together form the IN list 'x','y'.
        PreparedString sql = new PreparedString( "?=a AND b IN (??) AND c=?" );
        Assert.assertEquals( 4, sql.size() );
        sql.replace( 1, "1" );
        sql.replace( 2, "'x'" );
        sql.replace( 3, ",'y'" );
        sql.replace( 4, "3" );
        Assert.assertEquals( "1=a AND b IN ('x','y') AND c=3", sql.prepare() );

        // "a;;b;" gives three tokens: the empty item between the two semicolons is kept, but no
        // token follows the trailing semicolon. An empty input gives no tokens at all.
        DataTokenizer tokens = new DataTokenizer( "a;;b;", ";" );
        Assert.assertEquals( 3, tokens.countTokens() );
        Assert.assertEquals( "a", tokens.nextToken() );
        Assert.assertEquals( "", tokens.nextToken() );
        Assert.assertEquals( "b", tokens.nextToken() );
        Assert.assertFalse( tokens.hasMoreTokens() );
        Assert.assertFalse( new DataTokenizer( "", ";" ).hasMoreTokens() );
    }

    @Test
    public void markWithoutReplacementIsRefused()
    {
        PreparedString sql = new PreparedString( "a=? AND b=?" );
        sql.replace( 1, "1" );
        try {
            // Mark 2 has no replacement, so prepare throws a NullPointerException whose message
            // names that mark's number.
            sql.prepare();
            Assert.fail();
        } catch ( NullPointerException expected ) {
            Assert.assertTrue( expected.getMessage(), expected.getMessage().contains( "number 2" ) );
        }
    }

    @Test
    public void valueBasedFormatSurvivesItsTextForm() throws Exception
    {
        ValueBasedFormatImpl format = new ValueBasedFormatImpl();
        format.setComparator( Comparator.Type.Greater );
        // The value contains ';', '#' and '=', characters that could act as separators in a text
        // form; it must still come back unchanged.
        format.setValue( "a;b#c=d" );
        format.setCaseSensitive( true );
        format.setBackgroundColor( Color.RED );
        format.setDelta( 0.5 );

        ValueBasedFormatImpl parsed = ValueBasedFormatImpl.parse( format.format() );

        Assert.assertEquals( Comparator.Type.Greater, parsed.getComparator() );
        Assert.assertEquals( "a;b#c=d", parsed.getValue() );
        Assert.assertTrue( parsed.getCaseSensitive() );
        // Properties that were never set, the foreground colour and the text, come back as null.
        Assert.assertNull( parsed.getForegroundColor() );
        Assert.assertEquals( Color.RED, parsed.getBackgroundColor() );
        Assert.assertNull( parsed.getText() );
        Assert.assertEquals( Double.valueOf( 0.5 ), parsed.getDelta() );
    }
}
