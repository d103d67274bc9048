package com.cyteto.v20.gui.view;

import org.junit.Assert;
import org.junit.Test;

import com.cyteto.v20.application.BareApplication;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;

/**
 * Regions of a border view, as RapidView asks for them: each region is one table, created on
 * first use, placed around the center and known to the view as a region.
 */
public class BorderViewTest
{

    @Test
    public void regionTableIsCreatedOnceAndPlacedAroundTheCenter()
    {
        BorderView view = new BorderView( new BareApplication( false ) );

        TableComponent north = view.getRegion( View.Region.NORTH );
        Assert.assertSame( north, view.getRegion( View.Region.NORTH ) );
        Assert.assertSame( north, view.getTable( "north" ) );
        Assert.assertEquals( "north", north.getRegion() );
        Assert.assertTrue( north instanceof RegionTable );
        Assert.assertEquals( "3x1+0+0", north.getGeometry().toString() );
        Assert.assertEquals( "1x1+2+1", view.getRegion( View.Region.EAST ).getGeometry().toString() );
        Assert.assertEquals( "3x1+0+2", view.getRegion( View.Region.SOUTH ).getGeometry().toString() );

        Assert.assertTrue( view.hasRegion( "north" ) );
        Assert.assertTrue( view.hasRegion( "east" ) );
        Assert.assertFalse( view.hasRegion( "west" ) );

        // Components go into the region's table.
        view.add( (byte) 1, "Title", new Geometry(), "north" );
        Assert.assertEquals( "north", view.get( "Title" ).getTable() );
    }

    @Test
    public void tabRegionNames()
    {
        Assert.assertEquals( "tab2", BorderView.tabTableName( 2 ) );
        Assert.assertEquals( "tab0", BorderView.tabRegionName( null ) );
        Assert.assertEquals( "tab1", BorderView.tabRegionName( 1 ) );
    }

}
