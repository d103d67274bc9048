package com.cyteto.v20.gui.view;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.gui5.Gui5Ref;

/**
 * A view laid out in regions: north, west, center, east and south. Each region is a table of the
 * main table, named after the region (e.g. "north"), that is created when first asked for and is
 * shown on all tabs. With new tabs, the content of each tab is the table named
 * {@link #tabTableName(int)}.
 */
public class BorderView
  extends View
{


  public BorderView( Application application ) {
    super( application );
  }


  public BorderView( Application application, Gui5Ref ref ) {
    super( application, ref );
  }


  /**
   * Name of the table (and region) that holds the content of the tab with the given index, e.g.
   * "tab0".
   */
  public static String tabTableName( int tab ) {
    return "tab" + tab;
  }


  /**
   * Region of the selected tab; null (nothing selected yet) is the first tab.
   */
  public static String tabRegionName( Integer selectedTab ) {
    return tabTableName( selectedTab == null ? 0 : selectedTab.intValue() );
  }


  /**
   * The table of the given region, created and installed on first use.
   */
  public TableComponent getRegion( View.Region region ) {
    String name = region.name().toLowerCase();
    ViewComponent existing = get( name );
    if ( existing instanceof TableComponent ) {
      return (TableComponent) existing;
    }
    RegionTableComponent table = new RegionTableComponent( name, regionGeometry( region ) );
    table.setRegion( region );
    add( table, null, getTabs() == null ? null : "*" );
    return table;
  }


  /**
   * North and south span the three columns of west, center and east.
   */
  private static Geometry regionGeometry( View.Region region ) {
    switch ( region ) {
      case NORTH:
        return new Geometry( 3, 1, 0, 0 );
      case WEST:
        return new Geometry( 1, 1, 0, 1 );
      case EAST:
        return new Geometry( 1, 1, 2, 1 );
      case SOUTH:
        return new Geometry( 3, 1, 0, 2 );
      default:
        return new Geometry( 1, 1, 1, 1 );
    }
  }


  private static class RegionTableComponent
    extends TableComponent
    implements RegionTable
  {

    RegionTableComponent( String name, Geometry geometry ) {
      super( name, geometry );
    }

  }

}
