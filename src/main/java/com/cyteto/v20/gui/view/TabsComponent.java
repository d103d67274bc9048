package com.cyteto.v20.gui.view;

import com.cyteto.v20.gui.Geometry;

/**
 * Cell of a view that shows the tab bar of the view's tabs.
 */
public class TabsComponent
  extends AbstractViewComponent
{


  public TabsComponent( String name, Geometry geometry ) {
    super( (byte) 6, name, geometry );
  }

}
