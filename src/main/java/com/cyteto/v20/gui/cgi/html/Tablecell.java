/*
 * Writes one table data cell with its optional width, background color and style, and renders its
 * content panes inside it.
 */
package com.cyteto.v20.gui.cgi.html;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.v20.util.HtmlUtils;

import java.awt.Color;
import java.io.PrintWriter;

import org.apache.velocity.VelocityContext;

/**
 * One cell of a Table, holding one pane as its content.
 */
public class Tablecell extends PaneImpl
{

  /**
   * Table places cells by the row and column given to addCell, not by these two fields.
   */
  protected int row;
  protected int column;
  protected Color bgcolor;
  protected String size;


  public Tablecell( int row, int column, Pane content )
  {
    this.row = row;
    this.column = column;
    // A null content leaves the cell empty; the td element is still written.
    if( content != null )
    {
      add( content );
    }
  }


  public void show( GuiRuntime guiRuntime, VelocityContext parentContext, String extra, boolean supportGui4 )
      throws GuiRuntimeException
  {
    PrintWriter out = guiRuntime.getOut();
    out.print( "<td valign=top" );
    if( size != null )
    {
      out.print( " width=\"" + size + "\"" );
    }
    if( bgcolor != null )
    {
      out.print( " bgcolor=\"" + HtmlUtils.format( bgcolor ) + "\"" );
    }
    // PaneImpl only stores the style, so each element that supports it has to write it itself, as
    // done here.
    if( style != null )
    {
      out.print( " style=\"" + style + "\"" );
    }
    showAttributes( guiRuntime );
    out.print( ">" );
    // Visibility only hides the content: the td tags are written either way, so an invisible cell
    // still holds its place in the row.
    if( visible )
    {
      super.show( guiRuntime, parentContext, extra, supportGui4 );
    }
    out.println( "</td>" );
  }


  public int getRow()
  {
    return row;
  }


  public int getColumn()
  {
    return column;
  }


  public void setBgcolor( Color bgcolor )
  {
    this.bgcolor = bgcolor;
  }


  /**
   * Sets the width of the cell, in pixels or as a percentage such as "100%".
   */
  public void setSize( String size )
  {
    this.size = size;
  }

}
