/*
 * Writes a string into the page as raw HTML, optionally wrapped in a font tag for size, color and
 * face and in b, i and u tags. A null text or an invisible pane writes nothing. Link extends it
 * and reuses this rendering when it has no address or is disabled.
 */
package com.cyteto.v20.gui.cgi.html;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.v20.util.HtmlUtils;

import java.awt.Color;
import java.io.PrintWriter;

import org.apache.velocity.VelocityContext;

/**
 * A piece of HTML code that is written as given.
 */
public class Text extends PaneImpl
{

  /** A line break. */
  public static final Text NEWLINE = new Text( "<br>" );

  /** A non-breaking space. */
  public static final Text SPACE = new Text( "&nbsp;" );

  protected String text;
  protected boolean bold;
  protected boolean italic;
  protected boolean underline;
  protected Color color;
  protected String font;
  /** HTML font size 1..7; 0 keeps the size of the surrounding text. */
  protected int size;


  /**
   * With no text, show writes nothing until setText is called.
   */
  public Text()
  {
  }


  public Text( String text )
  {
    this.text = text;
  }


  public void show( GuiRuntime guiRuntime, VelocityContext parentContext, String extra, boolean supportGui4 )
      throws GuiRuntimeException
  {
    if( !visible || text == null )
    {
      return;
    }
    PrintWriter out = guiRuntime.getOut();
    // One font tag covers all three settings; with none of them set it is left out entirely.
    // Example: size 3 and font "Courier" without color give <font size=3 face="Courier">.
    boolean fontTag = size > 0 || color != null || font != null;
    if( fontTag )
    {
      out.print( "<font" );
      // A size of 0 or below writes no size attribute.
      if( size > 0 )
      {
        out.print( " size=" + size );
      }
      if( color != null )
      {
        out.print( " color=\"" + HtmlUtils.format( color ) + "\"" );
      }
      if( font != null )
      {
        out.print( " face=\"" + font + "\"" );
      }
      out.print( ">" );
    }
    // The style tags open as b, i, u and close in reverse order so that they nest correctly.
    out.print( bold ? "<b>" : "" );
    out.print( italic ? "<i>" : "" );
    out.print( underline ? "<u>" : "" );
    out.print( text );
    out.print( underline ? "</u>" : "" );
    out.print( italic ? "</i>" : "" );
    out.print( bold ? "</b>" : "" );
    if( fontTag )
    {
      out.print( "</font>" );
    }
  }


  public String getText()
  {
    return text;
  }


  public void setText( String text )
  {
    this.text = text;
  }


  public boolean getBold()
  {
    return bold;
  }


  public void setBold( boolean bold )
  {
    this.bold = bold;
  }


  public boolean getItalic()
  {
    return italic;
  }


  public void setItalic( boolean italic )
  {
    this.italic = italic;
  }


  public boolean getUnderline()
  {
    return underline;
  }


  public void setUnderline( boolean underline )
  {
    this.underline = underline;
  }


  /**
   * The text color; null keeps the color of the surrounding text.
   */
  public Color getColor()
  {
    return color;
  }


  public void setColor( Color color )
  {
    this.color = color;
  }


  /**
   * The font name, e.g. "Courier"; null keeps the font of the surrounding text.
   */
  public String getFont()
  {
    return font;
  }


  public void setFont( String font )
  {
    this.font = font;
  }


  public int getSize()
  {
    return size;
  }


  public void setSize( int size )
  {
    this.size = size;
  }


  /**
   * Gives the raw text, which is null for a Text built without one.
   */
  public String toString()
  {
    return text;
  }

}
