package com.cyteto.v20.gui.view;

import com.cyteto.v20.gui.Geometry;

/**
 * Cell of a view that is rendered by the Velocity template of the given name.
 */
public class VelocityComponent
  extends AbstractViewComponent
  implements VelocityBasedComponent
{


  public VelocityComponent( String name, Geometry geometry ) {
    super( (byte) 13, name, geometry );
  }


  private String templateName;


  @Override
  public String getTemplateName() {
    return templateName;
  }


  public void setTemplateName( String templateName ) {
    this.templateName = templateName;
  }

}
