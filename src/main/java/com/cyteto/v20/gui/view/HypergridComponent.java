package com.cyteto.v20.gui.view;

import com.cyteto.v20.gui.Geometry;

/**
 * Cell of a view that shows a hypergrid.
 */
public class HypergridComponent
  extends AbstractViewComponent
{


  public HypergridComponent( String name, Geometry geometry ) {
    super( (byte) 8, name, geometry );
  }

}
