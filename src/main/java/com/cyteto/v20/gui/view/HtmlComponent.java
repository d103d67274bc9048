package com.cyteto.v20.gui.view;

import com.cyteto.v20.gui.Geometry;

/**
 * Cell of a view with HTML that is shown as it is.
 */
public class HtmlComponent
  extends AbstractViewComponent
{


  public HtmlComponent( String name, Geometry geometry ) {
    super( (byte) 14, name, geometry );
  }


  private String rawHTML;


  public String getRawHTML() {
    return rawHTML;
  }


  public void setRawHTML( String rawHTML ) {
    this.rawHTML = rawHTML;
  }

}
