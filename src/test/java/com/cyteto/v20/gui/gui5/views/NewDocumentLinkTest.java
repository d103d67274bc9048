package com.cyteto.v20.gui.gui5.views;

import org.junit.Assert;
import org.junit.Test;

import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.gui.gui5.Gui5Ref;

/**
 * Refs of grid rows that need not be saved ("+.|field|index|parent ref"): Refs.createView reads
 * them back from the ref the client sends, to find the parent view and the row.
 */
public class NewDocumentLinkTest
{

    @Test
    public void rowRefReadsBackToFieldIndexAndParent() throws Exception
    {
        Gui5Ref parent = new Gui5Ref( "^.|Main|Order|=42", "7" );
        NewDocumentLink link = new NewDocumentLink( "Positions", 3, parent, null );
        Assert.assertEquals( "+.|Positions|3|^.|Main|Order|=42/7", link.toString() );

        // As Refs.createView gets it: the ref string splits at its first "/", the link reads the
        // whole string.
        Gui5Ref ref = new Gui5Ref( new Gui5Ref( link ).toString() );
        NewDocumentLink parsed = NewDocumentLink.parse( ref.toString() );
        Assert.assertEquals( link, parsed );
        Assert.assertEquals( "Positions", parsed.getField() );
        Assert.assertEquals( 3, parsed.getIndex() );
        Assert.assertEquals( parent, parsed.getParent() );
    }

    @Test
    public void malformedRowRefs()
    {
        String[] malformed = { null, "^.|Main|Order|=42", "+.|Positions|x|Search", "+.|Positions|3", "+.||3|Search",
            "+.|Positions|3|" };
        for ( String text : malformed ) {
            try {
                NewDocumentLink.parse( text );
                Assert.fail( text );
            } catch ( MalformedDocumentLinkException expected ) {
                // refused
            }
        }
    }

}
