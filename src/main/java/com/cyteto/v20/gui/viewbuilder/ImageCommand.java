/*
 * Adds a label component that shows an image stretched to its full cell. A flag marks the image as
 * local and defaults to true. The geometry is left unchanged after the add.
 */
package com.cyteto.v20.gui.viewbuilder;

import com.cyteto.v20.gui.view.LabelComponent;

public class ImageCommand implements Command{

  private final String image;
  private boolean isLocal = true;


  ImageCommand( String image ) {
    this.image = image;
  }


  ImageCommand( String image, boolean isLocal ) {
    this.image = image;
    this.isLocal = isLocal;
  }


  @Override
  public void view( ViewBuilder.ViewContext context ) {
    LabelComponent image = context.view.addLabel( context.geometry, "Image", context.peekTable() );
    image.setImage( this.image );
    image.setIsLocalImage( isLocal );
    // Width and height are both set to 100% so the image fills the space given to the label.
    image.setWidth( "100%" );
    image.setHeight( "100%" );
  }


  public void setIsLocal( boolean isLocal ) {
    this.isLocal = isLocal;
  }
}
