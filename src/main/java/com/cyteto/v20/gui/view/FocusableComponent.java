package com.cyteto.v20.gui.view;

import com.cyteto.v20.gui.Geometry;

/**
 * Base class of components that can take the input focus when the view is shown.
 */
public abstract class FocusableComponent
  extends AbstractLocalizeableComponent
{


  public FocusableComponent( byte type, String name, Geometry geometry ) {
    super( type, name, geometry );
  }


  private boolean focus = false;


  public void setFocus( boolean focus ) {
    this.focus = focus;
  }

}
