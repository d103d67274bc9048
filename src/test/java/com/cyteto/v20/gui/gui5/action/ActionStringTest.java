package com.cyteto.v20.gui.gui5.action;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.timelineaction.Find;
import com.cyteto.v20.gui.gui5.views.Refs;

/**
 * Action strings ("/ref?Field=field&amp;Action=action&amp;name=value") as the client, the dock
 * and the stored portals keep them: the string form reads back to the same action, and Refs tells
 * open, global and document actions apart by it.
 */
public class ActionStringTest
{

    @Test
    public void fieldActionReadsBackFromItsStringForm() throws Exception
    {
        Map<String,Value> parameters = new LinkedHashMap<>();
        parameters.put( "q", new Value( "a&b=c d" ) );
        parameters.put( "flag", new Value( (byte) 0 ) );
        ActionString action = ActionString.action( new Gui5Ref( "Search", "2" ), "Result List", "Do it", parameters );

        String text = action.toString();
        Assert.assertEquals( "/Search/2?Field=Result+List&Action=Do+it&q=a%26b%3Dc+d&flag", text );

        ActionString parsed = ActionString.parse( text );
        Assert.assertEquals( action, parsed );
        Assert.assertEquals( new Gui5Ref( "Search", "2" ), parsed.getRef() );
        Assert.assertEquals( "Result List", parsed.getFieldName() );
        Assert.assertEquals( "Do it", parsed.getActionName() );
        Assert.assertEquals( "a&b=c d", parsed.getParameters().get( "q" ).stringValue() );
        Assert.assertTrue( parsed.getParameters().get( "flag" ).isNull() );
        Assert.assertFalse( parsed.isOpenAction() );
        Assert.assertFalse( parsed.isGlobalAction() );
        // The leading "/" may be missing.
        Assert.assertEquals( action, ActionString.parse( text.substring( 1 ) ) );
    }

    @Test
    public void openGlobalAndDocumentActions() throws Exception
    {
        // As PortalUtils reads a stored portal: an open action of a document ref.
        DocumentLink link = new DocumentLink( "UserPref", "Portal", new Value( "7" ) );
        ActionString open = ActionString.parse( ActionString.open( link ).toString() );
        Assert.assertTrue( open.isOpenAction() );
        Assert.assertEquals( link, Refs.getDocumentLinkForAction( open ) );
        Assert.assertEquals( link.toString(), open.getRef().toString() );
        Assert.assertTrue( Refs.supportRecent( open ) );

        // An open action ignores an action name given to it.
        Assert.assertEquals( ActionString.open( new Gui5Ref( "Search" ) ),
            new ActionString( true, new Gui5Ref( "Search" ), null, "Ignored", null ) );

        // Without ref, the action name names a timeline action.
        ActionString global = ActionString.parse( "/?Action=Find" );
        Assert.assertTrue( global.isGlobalAction() );
        Assert.assertFalse( global.isOpenAction() );
        Assert.assertNull( Refs.getDocumentLinkForAction( global ) );
        Assert.assertTrue( Refs.getTimelineAction( global ) instanceof Find );
        Assert.assertTrue( Refs.supportRecent( global ) );

        // A view action that no timeline action stands for is not kept among the recent ones.
        Assert.assertFalse( Refs.supportRecent( ActionString.viewAction( new Gui5Ref( "Search" ), "Clear" ) ) );
    }

    @Test( expected = JSONException.class )
    public void nullIsNoActionString() throws Exception
    {
        ActionString.parse( null );
    }

}
