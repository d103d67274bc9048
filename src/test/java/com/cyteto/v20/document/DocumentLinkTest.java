package com.cyteto.v20.document;

import org.junit.Assert;
import org.junit.Test;

/**
 * The text form of a document link, as Value stores it and the SQL code reads it back.
 */
public class DocumentLinkTest
{

    @Test
    public void linkValueTextParsesBackToEqualLink() throws Exception
    {
        DocumentLink link = new DocumentLink( "Main", "Order", new Value( "4711" ) );
        Value value = new Value( link );

        // SqlMaker selects a type's rows with LIKE "^.|Main|Order|%" and cuts the one key out at
        // the prefix length plus 3 (SQL counts from 1), so the key follows "1|" right there.
        String text = value.stringValue();
        String prefix = "^.|Main|Order|";
        Assert.assertTrue( text, text.startsWith( prefix ) );
        Assert.assertEquals( "4711", text.substring( prefix.length() + 3 - 1 ) );

        Value parsed = Value.createMostLikely( text );
        Assert.assertEquals( Type.DOCUMENT_LINK, parsed.getType() );
        Assert.assertEquals( link, parsed.documentLinkValue() );
    }

    @Test
    public void keysWithSeparatorsAndNestedLinksSurviveTheTextForm() throws Exception
    {
        DocumentLink order = new DocumentLink( "Main", "Order", new Value( "A|7/2" ) );
        DocumentLink position = new DocumentLink( "Main", "Position", new Value[] { new Value( order ), new Value( "3" ) } );

        DocumentLink parsed = new DocumentLink( position.toString() );

        Assert.assertEquals( position, parsed );
        Assert.assertEquals( 2, parsed.getKeyCount() );
        Assert.assertEquals( order, new DocumentLink( parsed.getKey( 0 ) ) );
        Assert.assertEquals( "3", parsed.getKey( 1 ) );
    }

    @Test
    public void legacyAndStandardFormsReadAsTheSameLink() throws Exception
    {
        // SqlMaker also matches rows stored in the legacy "//.:datastore/type/" form.
        Assert.assertEquals( new DocumentLink( "^.|Main|Order|1|4711" ), new DocumentLink( "//.:Main/Order/4711" ) );

        DocumentLink standard = new DocumentLink( "Main", "Order", 42L );
        Assert.assertEquals( standard, new DocumentLink( standard.toString() ) );
        Assert.assertEquals( standard, new DocumentLink( standard.toString( (byte) 4 ) ) );
        Assert.assertEquals( Long.valueOf( 42L ), new DocumentLink( standard.toString() ).getPrimaryKey() );
    }

    @Test
    public void malformedTextIsNoLink()
    {
        String[] malformed = { "Order 4711", "^.|Main|Order|2|4711", "^.|Main|Order|x|4711", "^.|Main|Order|1|4711|extra", "//Main" };
        for ( String text : malformed ) {
            try {
                new DocumentLink( text );
                Assert.fail( "parsed: " + text );
            } catch ( MalformedDocumentLinkException expected ) {
                // expected
            }
        }
        // Value treats such text as plain text rather than failing.
        Assert.assertNull( new Value( "^.|Main|Order|2|4711" ).documentLinkValue() );
        Assert.assertEquals( Type.STRING, Value.createMostLikely( "^.|Main|Order|x" ).getType() );
    }

}
