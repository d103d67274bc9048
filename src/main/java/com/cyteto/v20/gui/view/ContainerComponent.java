package com.cyteto.v20.gui.view;

import com.cyteto.v20.gui.Geometry;

/**
 * Cell of a view that carries a user object.
 */
public class ContainerComponent
  extends AbstractViewComponent
{


  public ContainerComponent( String name, Geometry geometry ) {
    super( (byte) 11, name, geometry );
  }


  private Object data;


  public Object getData() {
    return data;
  }


  public void setData( Object data ) {
    this.data = data;
  }

}
