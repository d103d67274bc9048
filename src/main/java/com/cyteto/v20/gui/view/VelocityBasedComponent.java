package com.cyteto.v20.gui.view;

import com.cyteto.v20.gui.ViewComponent;

/**
 * View components that are rendered by a Velocity template.
 */
public interface VelocityBasedComponent
  extends ViewComponent
{


  /**
   * Name of the template that renders the component.
   */
  String getTemplateName();

}
