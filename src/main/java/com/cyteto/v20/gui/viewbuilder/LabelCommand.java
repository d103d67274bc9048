/*
 * Adds a label to the current table cell and styles it from fluently set options: colors, width,
 * horizontal alignment, font size, bold and caption transforms. Only options that were set are
 * applied, so unset ones leave the component's own values in place. The caption can be wrapped in
 * non-breaking spaces, and its whitespace replaced by them. The trusted flag is handed to
 * setCaption together with the text. Afterwards the geometry advances by one cell.
 */
package com.cyteto.v20.gui.viewbuilder;

import com.cyteto.v20.gui.HAlign;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.view.LabelComponent;

import java.awt.Color;

public class LabelCommand implements Command {


  private String name;
  private String caption;
  private Color foreground;
  private Color background;
  /**
   * Passed unchanged to setCaption. It stays false unless trusted() is called.
   */
  private boolean trusted;
  private String width;
  private boolean padded;
  private boolean nbsp;
  private HAlign hAlign;
  /**
   * Boxed so that null can mean no font size was chosen.
   */
  private Integer fontSize;
  private boolean bold = false;


  @Override
  public void view( ViewBuilder.ViewContext context ) {
    View view = context.view;
    // component type 1: label
    LabelComponent label = (LabelComponent) view.add(
      (byte) 1,
      name,
      context.geometry,
      context.peekTable(),
      null
    );
    // Padding is applied before the nbsp replacement, e.g. "a b" with both set becomes
    // "&nbsp;a&nbsp;b&nbsp;". With nbsp set, a null caption throws NullPointerException.
    String caption = padded ? "&nbsp;" + this.caption + "&nbsp;" : this.caption;
    caption = nbsp ? caption.replaceAll( "\\s", "&nbsp;" ) : caption;
    label.setCaption( caption, trusted );
    if ( foreground != null ) {
      label.setForegroundColor( foreground );
    }
    if ( background != null ) {
      label.setBackgroundColor( background );
    }
    if ( width != null ) {
      label.setWidth( width );
    }
    if ( hAlign != null ) {
      label.setHAlign( hAlign );
    }
    if ( fontSize != null ) {
      label.setFontSize( fontSize );
    }
    // setBold is called only when the flag is true, so bold(false) leaves the component's own
    // value rather than forcing it off.
    if ( bold ) {
      label.setBold( true );
    }
    // Advancing keeps the next command from reusing this label's cell.
    context.geometry = context.geometry.next();
  }


  public LabelCommand name( String name ) {
    this.name = name;
    return this;
  }


  public LabelCommand foreground( Color color ) {
    foreground = color;
    return this;
  }


  public LabelCommand background( Color color ) {
    background = color;
    return this;
  }


  public LabelCommand trusted() {
    this.trusted = true;
    return this;
  }


  public LabelCommand width( String width ) {
    this.width = width;
    return this;
  }


  public LabelCommand padded() {
    this.padded = true;
    return this;
  }


  public LabelCommand nbsp() {
    this.nbsp = true;
    return this;
  }


  public LabelCommand hAlign( HAlign hAlign ) {
    this.hAlign = hAlign;
    return this;
  }


  public LabelCommand fontSize( int fontSize ) {
    this.fontSize = fontSize;
    return this;
  }


  public LabelCommand bold() {
    return bold( true );
  }


  public LabelCommand bold( boolean bold ) {
    this.bold = bold;
    return this;
  }


  public LabelCommand caption( String caption ) {
    this.caption = caption;
    return this;
  }

}
