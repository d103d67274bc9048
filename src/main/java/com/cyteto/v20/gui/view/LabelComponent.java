package com.cyteto.v20.gui.view;

import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.HAlign;
import com.cyteto.v20.util.HtmlUtils;

/**
 * A text and/or an image in a cell of a view.
 */
public class LabelComponent
  extends AbstractLocalizeableComponent
{


  public LabelComponent( String name, Geometry geometry ) {
    this( (byte) 1, name, geometry );
  }


  /**
   * For subclasses with their own type code (e.g. buttons).
   */
  protected LabelComponent( byte type, String name, Geometry geometry ) {
    super( type, name, geometry );
  }


  private String caption;
  private String image;
  /**
   * Images are files of the application unless set otherwise; other images are URLs.
   */
  private boolean isLocalImage = true;
  /**
   * 0 means the default font size.
   */
  private int fontSize = 0;
  private boolean bold = false;
  private HAlign hAlign;


  /**
   * The caption is already HTML-escaped, except for the tags allowed by
   * {@link HtmlUtils#escapeXssWhitelisted(String)} and for trusted captions.
   */
  public String getCaption() {
    return caption;
  }


  /**
   * Untrusted caption: all HTML except a few formatting tags (br, b, hr, ...) is escaped.
   */
  public void setCaption( String caption ) {
    setCaption( caption, false );
  }


  /**
   * @param trusted true when the caption is HTML made by the program, which is kept as it is
   */
  public void setCaption( String caption, boolean trusted ) {
    this.caption = trusted ? caption : HtmlUtils.escapeXssWhitelisted( caption );
  }


  public String getImage() {
    return image;
  }


  public void setImage( String image ) {
    this.image = image;
  }


  public boolean getIsLocalImage() {
    return isLocalImage;
  }


  public void setIsLocalImage( boolean isLocalImage ) {
    this.isLocalImage = isLocalImage;
  }


  public int getFontSize() {
    return fontSize;
  }


  public void setFontSize( int fontSize ) {
    this.fontSize = fontSize;
  }


  public boolean getBold() {
    return bold;
  }


  public void setBold( boolean bold ) {
    this.bold = bold;
  }


  public HAlign getHAlign() {
    return hAlign;
  }


  public void setHAlign( HAlign hAlign ) {
    this.hAlign = hAlign;
  }

}
