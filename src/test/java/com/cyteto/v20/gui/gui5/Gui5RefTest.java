package com.cyteto.v20.gui.gui5;

import org.junit.Assert;
import org.junit.Test;

import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.gui.gui5.views.PluginViewAction;
import com.cyteto.v20.gui.gui5.views.Refs;
import com.cyteto.v20.gui.gui5.views.SearchView;

/**
 * Refs as the client sends them ("entity" or "entity/instance"): Refs finds the view action of a
 * ref and the document of a document ref from the parsed string form.
 */
public class Gui5RefTest
{

    @Test
    public void refFromTheClientFindsItsRegisteredAction()
    {
        Gui5Ref ref = new Gui5Ref( "Search/3" );
        Assert.assertEquals( "Search", ref.getEntity() );
        Assert.assertEquals( "3", ref.getInstance() );
        Assert.assertEquals( new Gui5Ref( "Search", "3" ), ref );
        Assert.assertEquals( "Search/3", ref.toString() );

        // No action is registered for the instance, so the one of the bare entity is found.
        Assert.assertSame( Refs.getTimelineAction( SearchView.REF ), Refs.getTimelineAction( ref ) );
        Assert.assertNotNull( Refs.getTimelineAction( SearchView.REF ) );

        // "app" refs go to the plugin whose id starts the instance.
        Object forum = Refs.getTimelineAction( new Gui5Ref( "app/forumThread" ) );
        Assert.assertTrue( forum instanceof PluginViewAction );
        Assert.assertEquals( new Gui5Ref( "app", "forum" ), ( (PluginViewAction) forum ).getName() );
        Assert.assertNull( Refs.getTimelineAction( new Gui5Ref( "NoSuchView/1" ) ) );
    }

    @Test
    public void instanceMayHoldTheSeparator()
    {
        Gui5Ref ref = new Gui5Ref( "EditRow/Rows/2" );
        Assert.assertEquals( "EditRow", ref.getEntity() );
        Assert.assertEquals( "Rows/2", ref.getInstance() );
        Assert.assertTrue( ref.hasInstance() );
        Assert.assertEquals( new Gui5Ref( "EditRow" ), ref.withoutInstance() );
        Assert.assertFalse( ref.withoutInstance().hasInstance() );
        Assert.assertEquals( ref.hashCode(), new Gui5Ref( "EditRow", "Rows/2" ).hashCode() );
        Assert.assertNotEquals( new Gui5Ref( "EditRow" ), ref );
    }

    @Test
    public void documentRefNamesItsLink() throws Exception
    {
        DocumentLink link = new DocumentLink( "Main", "Order", 42L );
        Gui5Ref ref = new Gui5Ref( link );

        Gui5Ref sent = new Gui5Ref( ref.toString() );
        Assert.assertEquals( ref, sent );
        Assert.assertEquals( link, Refs.getDocumentLinkForAction( sent ) );
        Assert.assertNull( Refs.getDocumentLinkForAction( SearchView.REF ) );

        // A new document's view gets a fresh instance each time, but still names the link.
        Gui5Ref first = new NewGui5Ref( link );
        Gui5Ref second = new NewGui5Ref( link );
        Assert.assertTrue( first.isUIDRef() );
        Assert.assertFalse( sent.isUIDRef() );
        Assert.assertNotEquals( first, second );
        Assert.assertEquals( link, Refs.getDocumentLinkForAction( new Gui5Ref( first.toString() ) ) );
    }

}
