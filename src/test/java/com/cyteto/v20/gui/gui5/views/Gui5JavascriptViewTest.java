package com.cyteto.v20.gui.gui5.views;

import java.util.Arrays;

import org.junit.Assert;
import org.junit.Test;

import com.cyteto.v20.application.BareApplication;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.protocol.View;

/**
 * A view rendered by its own Javascript class: the json of the view (protocol.View) carries the
 * class and the properties set on the view, as json numbers, booleans, strings and lists.
 */
public class Gui5JavascriptViewTest
{

    @Test
    public void propertiesTravelWithTheView()
    {
        Gui5JavascriptView view = new Gui5JavascriptView( new BareApplication( false ), new Gui5Ref( "Portal", "1" ) );
        view.setJavascriptBaseClass( "Portal" );
        Assert.assertNull( new View( view ).viewProperties );

        ValueList list = new ValueList();
        list.add( new Value( 1 ) );
        list.add( new Value( "b" ) );
        view.setJavascriptProperty( "count", new Value( 3 ) );
        view.setJavascriptProperty( "rate", new Value( 0.5 ) );
        view.setJavascriptProperty( "compactView", new Value( true ) );
        view.setJavascriptProperty( "colorToday", new Value( "#FF0000" ) );
        view.setJavascriptProperty( "items", new Value( list ) );
        view.setJavascriptProperty( "hidden", new Value( "x" ) );
        // An empty value takes the property away again.
        view.setJavascriptProperty( "hidden", new Value( (byte) 0 ) );

        View json = new View( view );
        Assert.assertEquals( new Gui5Ref( "Portal/1" ), json.ref );
        Assert.assertEquals( "Portal", json.baseClass );
        Assert.assertEquals( 3L, json.viewProperties.get( "count" ) );
        Assert.assertEquals( 0.5, json.viewProperties.get( "rate" ) );
        Assert.assertEquals( Boolean.TRUE, json.viewProperties.get( "compactView" ) );
        Assert.assertEquals( "#FF0000", json.viewProperties.get( "colorToday" ) );
        Assert.assertEquals( Arrays.asList( 1L, "b" ), json.viewProperties.get( "items" ) );
        Assert.assertFalse( json.viewProperties.containsKey( "hidden" ) );
    }

}
