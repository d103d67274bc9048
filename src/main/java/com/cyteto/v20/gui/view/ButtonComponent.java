package com.cyteto.v20.gui.view;

import com.cyteto.v20.gui.Geometry;

/**
 * A button; a click performs its action (see {@link com.cyteto.v20.gui.View#findButton}, which
 * finds the button by its name).
 */
public class ButtonComponent
  extends LabelComponent
{


  public ButtonComponent( String name, Geometry geometry ) {
    super( (byte) 2, name, geometry );
  }


  /**
   * Action performed on a click, e.g. "actionEvent:Save".
   */
  private String onAction;
  private boolean showButtonAsText = false;


  public String getOnAction() {
    return onAction;
  }


  public void setOnAction( String onAction ) {
    this.onAction = onAction;
  }


  public void setShowButtonAsText( boolean showButtonAsText ) {
    this.showButtonAsText = showButtonAsText;
  }

}
