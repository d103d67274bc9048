package com.cyteto.v20.gui.view;

import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.util.file.WebPage;

/**
 * Cell of a view that shows the files of a web page.
 */
public class WebPageComponent
  extends AbstractViewComponent
{


  public WebPageComponent( String name, Geometry geometry ) {
    super( (byte) 12, name, geometry );
  }


  private WebPage webPage;


  public WebPage getWebPage() {
    return webPage;
  }


  public void setWebPage( WebPage webPage ) {
    this.webPage = webPage;
  }

}
