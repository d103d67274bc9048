package com.cyteto.v20.util;

import com.cyteto.v20.document.DocumentId;
import com.cyteto.v20.document.Value;

import java.text.Collator;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Assert;
import org.junit.Test;

/**
 * The string rules the documents, lists, links and exports rest on: comparing and sorting texts,
 * cutting them, escaping them for ids and XML, and printing numbers and durations.
 */
public class StringUtilsTest
{

    @Test
    public void textValuesCompareWithNullAsEmptyAndTrimmed()
    {
        // Value sorts texts with nullIsEmpty and trim, case sensitive.
        Assert.assertEquals( 0, new Value( " Meier " ).compareTo( new Value( "Meier" ) ) );
        Assert.assertTrue( new Value( "meier" ).compareTo( new Value( "Meier" ) ) > 0 );

        Assert.assertTrue( StringUtils.equal( null, "", true, false, false ) );
        Assert.assertFalse( StringUtils.equal( null, "", false, false, false ) );
        Assert.assertTrue( StringUtils.equal( " ABC", "abc ", false, true, true ) );
        Assert.assertTrue( StringUtils.compare( null, "a", false, false, false ) < 0 );

        // With a collator, ignoring the case must still keep the accents apart.
        Collator collator = Collator.getInstance( Locale.GERMAN );
        Assert.assertEquals( 0, StringUtils.compare( "Äpfel", "äpfel", true, true, true, true, collator ) );
        Assert.assertTrue( StringUtils.compare( "Äpfel", "Apfel", true, true, true, true, collator ) > 0 );
        Assert.assertTrue( StringUtils.compare( "Äpfel", "Zebra", true, true, true, true, collator ) < 0 );
    }

    @Test
    public void cuttingAtSeparatorsAndToLength()
    {
        Assert.assertEquals( "b.c", StringUtils.after( "a.b.c", "." ) );
        Assert.assertNull( StringUtils.after( "abc", "." ) );
        Assert.assertEquals( "abc", StringUtils.beforeFirst( "abc", "." ) );
        Assert.assertEquals( "c", StringUtils.afterLast( "a.b.c", '.' ) );
        Assert.assertEquals( "a.b", StringUtils.beforeLast( "a.b.c", "." ) );

        // RenderingUtils shortens long texts in the middle to exactly the maximum length.
        Assert.assertEquals( "abcd...nop", StringUtils.cutToFit( "abcdefghijklmnop", 10, StringUtils.CUT_MIDDLE, "..." ) );
        Assert.assertEquals( "abcdefg...", StringUtils.cutToFit( "abcdefghijklmnop", 10, StringUtils.CUT_END, "..." ) );
        Assert.assertEquals( "short", StringUtils.cutToFit( "short", 10, StringUtils.CUT_END, "..." ) );

        // The Ant property lists: trimmed items, empty ones dropped.
        Assert.assertEquals( Arrays.asList( "a", "b c" ), StringUtils.parseList( " a,, b c ,", "," ) );
    }

    @Test
    public void idKeysSurviveTheirEscapedTextForm()
    {
        DocumentId id = new DocumentId( new String[] { "A|7=2", null, "Müller" } );
        String text = id.format();
        Assert.assertEquals( "A=7C7=3D2||Müller", text );

        DocumentId parsed = new DocumentId( text );
        Assert.assertEquals( 3, parsed.size() );
        Assert.assertEquals( "A|7=2", parsed.get( 0 ) );
        Assert.assertEquals( "", parsed.get( 1 ) );
        Assert.assertEquals( "Müller", parsed.get( 2 ) );
        // File names keep letters and digits only; the rest becomes its UTF-8 bytes.
        String fileName = HtmlUtils.encodeNonLettersAndDigits( "Müller_1.pdf" );
        Assert.assertEquals( "M_C3_BCller_5F1_2Epdf", fileName );
        Assert.assertEquals( "Müller_1.pdf", StringUtils.decodeQP( fileName, '_' ) );

        // An escape character without two hex digits is plain text.
        Assert.assertEquals( "x=y=", StringUtils.decodeQP( "x=y=" ) );
    }

    @Test
    public void xmlTextIsEscapedForItsEncoding()
    {
        // XMLReport: quotes and the characters the encoding cannot hold become references.
        Assert.assertEquals( "a&lt;b &amp; &quot;c&quot; &#8364; ä &#128512;",
                StringUtils.encodeXML( "a<b & \"c\" € ä \uD83D\uDE00", "ISO-8859-1", true, true ) );
        Assert.assertEquals( "'€'", StringUtils.encodeXML( "'€'", "UTF-8", false, true ) );

        // SaxCallback reads the text back.
        Assert.assertEquals( "a<b & \"c\" € \uD83D\uDE00",
                StringUtils.decodeXML( "a&lt;b &amp; &quot;c&quot; &#x20AC; &#128512;" ) );
        Assert.assertEquals( "&unknown; &", StringUtils.decodeXML( "&unknown; &" ) );
    }

    @Test
    public void numbersAndDurationsArePrintedWithTheirPrecision()
    {
        // Rounded half up on the decimal form, not on the binary double (2.345 is 2.34499...).
        Assert.assertEquals( "2.35", StringUtils.printPrecision( 2.345, 2 ) );
        Assert.assertEquals( "-1.0", StringUtils.printPrecision( -0.95, 1 ) );
        Assert.assertEquals( "1235", StringUtils.printPrecision( 1234.5, 0 ) );
        // MoneyField and DocumentUtils pass the user's number format.
        Assert.assertEquals( "1.234,50",
                StringUtils.printPrecision( 1234.5, 2, null, NumberFormat.getNumberInstance( Locale.GERMANY ) ) );

        Assert.assertEquals( "7:30", StringUtils.formatDuration( 7.5, 2, DurationDisplayStyle.CLASSIC, null ) );
        Assert.assertEquals( "-0:05", StringUtils.formatDuration( -1 / 12., 2, DurationDisplayStyle.CLASSIC, null ) );
        Assert.assertEquals( "7.50", StringUtils.formatDuration( 7.5, 2, DurationDisplayStyle.INDUSTRIAL, null ) );
    }

    @Test
    public void linkFieldsGetAScheme()
    {
        Assert.assertEquals( "http://www.example.org", StringUtils.makeURL( " www.example.org ", null ) );
        Assert.assertEquals( "mailto:info@example.org", StringUtils.makeURL( "info@example.org", null ) );
        Assert.assertEquals( "https://example.org/a", StringUtils.makeURL( "https://example.org/a", null ) );
        Assert.assertEquals( "http://localhost:8080/bsm", StringUtils.makeURL( "localhost:8080/bsm", null ) );
        Assert.assertEquals( "callto:0815", StringUtils.makeURL( "0815", "callto:" ) );
        Assert.assertNull( StringUtils.makeURL( "  ", null ) );

        // The server start logs the database URL without its password.
        Assert.assertEquals( "jdbc:mysql://bsm:***@db/bsm?user=x&password=***",
                StringUtils.hidePassword( "jdbc:mysql://bsm:secret@db/bsm?user=x&password=secret" ) );
    }

    @Test
    public void yesNoTextsAsBooleans()
    {
        Assert.assertTrue( new Value( "Ja" ).booleanValue() );
        Assert.assertTrue( StringUtils.toBoolean( " 2 " ) );
        Assert.assertFalse( StringUtils.toBoolean( "0.0" ) );
        Assert.assertFalse( StringUtils.toBoolean( "no" ) );
        Assert.assertFalse( StringUtils.toBoolean( null ) );
    }
}
