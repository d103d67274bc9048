package com.cyteto.v20.document.format;

import java.awt.Color;
import java.text.ParseException;

import org.junit.Assert;
import org.junit.Test;

import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.document.Value;

/**
 * Value based formats of report columns: the stored text ("comparator;value;case;foreground;
 * background;...", formats separated by '#') is read back into rules, the first rule a value
 * meets decides its colors, and text that is no such rule is refused with a ParseException.
 */
public class ValueBasedFormatsImplTest
{

    @Test
    public void firstMatchingRuleOfTheStoredTextDecides() throws Exception
    {
        ValueBasedFormatsImpl amounts = new ValueBasedFormatsImpl( "<;0;0;-65536; #>=;1000;0; ;-16711936;big" );
        Assert.assertEquals( Color.RED, amounts.evaluate( new Value( -5L ), null ).getForegroundColor() );
        ValueBasedFormat big = amounts.evaluate( new Value( 1000L ), null );
        Assert.assertEquals( Color.GREEN, big.getBackgroundColor() );
        Assert.assertNull( big.getForegroundColor() );
        Assert.assertEquals( "big", big.getText() );
        Assert.assertNull( amounts.evaluate( new Value( 500L ), null ) );
    }

    @Test
    public void textRulesHonourCaseFlagEncodingAndNegation() throws Exception
    {
        // Equality ignores case unless the flag is "1"; a ';' in the value is stored encoded;
        // the last field "1" negates the rule.
        ValueBasedFormatsImpl texts = new ValueBasedFormatsImpl( "=;paid;1; ; #=;paid;0; ; #~;A=3BB;1; ; ; ; ;0;1" );
        Assert.assertSame( texts.get( 0 ), texts.evaluate( new Value( "paid" ), null ) );
        Assert.assertSame( texts.get( 1 ), texts.evaluate( new Value( "PAID" ), null ) );
        ValueBasedFormat negated = texts.get( 2 );
        Assert.assertEquals( Comparator.Type.ContainsText, negated.getComparator() );
        Assert.assertEquals( "A;B", negated.getValue() );
        Assert.assertNull( texts.evaluate( new Value( "xA;By" ), null ) );
        Assert.assertSame( negated, texts.evaluate( new Value( "xa;by" ), null ) );
    }

    @Test
    public void formatTextReadsBackToEqualRules() throws Exception
    {
        ValueBasedFormatImpl rule = new ValueBasedFormatImpl();
        rule.setComparator( Comparator.Type.LessOrEqual );
        rule.setValue( "2.5#3" );
        rule.setBackgroundColor( Color.ORANGE );
        rule.setNegate( true );
        rule.setDelta( 0.01 );
        ValueBasedFormatsImpl formats = new ValueBasedFormatsImpl();
        formats.add( rule );
        formats.add( ValueBasedFormatImpl.parse( "=;x;1; ; " ) );

        ValueBasedFormatsImpl read = new ValueBasedFormatsImpl( formats.format() );
        Assert.assertEquals( 2, read.size() );
        Assert.assertEquals( rule, read.get( 0 ) );
        Assert.assertEquals( formats.get( 1 ), read.get( 1 ) );
    }

    @Test
    public void malformedRulesAreRefused()
    {
        String[] malformed = { "=<;5;0; ; ", "=;5;0;red; ", "=;5;0; ; ; ; ;0;0;small", "=;5" };
        for ( String text : malformed ) {
            try {
                new ValueBasedFormatsImpl( text );
                Assert.fail( "parsed: " + text );
            } catch ( ParseException expected ) {
                // expected
            }
        }
    }

}
