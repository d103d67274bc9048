package com.cyteto.v20.gui.view;

import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;

/**
 * Base class of components that hold a view of their own. The parent view passes settings such
 * as the edit mode on to it.
 */
public abstract class ParentComponent
  extends AbstractViewComponent
{


  public ParentComponent( byte type, String name, Geometry geometry ) {
    super( type, name, geometry );
  }


  /**
   * Null while the component is empty.
   */
  private View subView;


  public View getSubView() {
    return subView;
  }


  public void setSubView( View subView ) {
    this.subView = subView;
  }

}
