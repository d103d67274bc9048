package com.cyteto.v20.gui.view;

import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewListener;

/**
 * Shows another view inside a cell of a view. The component listens to its sub view, so that a
 * redisplay or a change of validity of the sub view reaches the view that holds it.
 */
public class SubViewComponent
  extends ParentComponent
  implements ViewListener
{


  /**
   * @param parent The view that holds the component
   */
  public SubViewComponent( String name, Geometry geometry, View parent ) {
    super( (byte) 4, name, geometry );
    this.parent = parent;
  }


  private final View parent;


  /**
   * A sub view that is replaced stops reporting to this component.
   */
  @Override
  public void setSubView( View subView ) {
    View old = getSubView();
    if ( old != null && old != subView ) {
      old.setViewListener( null );
    }
    super.setSubView( subView );
    if ( subView != null ) {
      subView.setViewListener( this );
    }
  }


  @Override
  public void redisplay() {
    if ( parent != null ) {
      parent.redisplay();
    }
  }


  @Override
  public void clearValidity() {
    if ( parent != null ) {
      parent.clearValidity();
    }
  }

}
