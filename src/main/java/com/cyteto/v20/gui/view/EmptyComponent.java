package com.cyteto.v20.gui.view;

import com.cyteto.v20.gui.Geometry;

/**
 * An empty cell, used as a spacer; its width and height may be set.
 */
public class EmptyComponent
  extends AbstractViewComponent
{


  public EmptyComponent( String name, Geometry geometry ) {
    super( (byte) 0, name, geometry );
  }

}
