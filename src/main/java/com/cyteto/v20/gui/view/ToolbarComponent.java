package com.cyteto.v20.gui.view;

import com.cyteto.v20.gui.Geometry;

/**
 * Cell of a view that shows the document toolbar.
 */
public class ToolbarComponent
  extends AbstractViewComponent
{


  public ToolbarComponent( String name, Geometry geometry ) {
    super( (byte) 5, name, geometry );
  }


  /**
   * True for the generic toolbar, false for the one of the document.
   */
  private boolean isGeneric = false;


  public boolean getIsGeneric() {
    return isGeneric;
  }


  public void setIsGeneric( boolean isGeneric ) {
    this.isGeneric = isGeneric;
  }

}
