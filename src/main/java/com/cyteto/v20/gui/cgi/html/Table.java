package com.cyteto.v20.gui.cgi.html;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;

import java.io.PrintWriter;
import java.util.Map;
import java.util.TreeMap;

import org.apache.velocity.VelocityContext;

/**
 * HTML table whose cells are addressed by row and column. Rows and cells are rendered in
 * ascending order; a cell added twice at the same place replaces the earlier one.
 */
public class Table extends PaneImpl
{

  protected Map<Integer, Map<Integer, Tablecell>> rows = new TreeMap<Integer, Map<Integer, Tablecell>>();
  protected String wSize;


  public Table()
  {
  }


  public void addCell( int row, int column, Tablecell cell )
  {
    Map<Integer, Tablecell> cells = rows.get( row );
    if( cells == null )
    {
      cells = new TreeMap<Integer, Tablecell>();
      rows.put( row, cells );
    }
    cells.put( column, cell );
  }


  public Tablecell getCell( int row, int column )
  {
    Map<Integer, Tablecell> cells = rows.get( row );
    return cells == null ? null : cells.get( column );
  }


  /**
   * Sets the width of the table, in pixels or as a percentage such as "100%".
   */
  public void setWSize( String wSize )
  {
    this.wSize = wSize;
  }


  public void clear()
  {
    super.clear();
    rows.clear();
  }


  public void show( GuiRuntime guiRuntime, VelocityContext parentContext, String extra, boolean supportGui4 )
      throws GuiRuntimeException
  {
    if( !visible )
    {
      return;
    }
    PrintWriter out = guiRuntime.getOut();
    out.print( "<table cellpadding=0 cellspacing=0 border=0" );
    if( wSize != null )
    {
      out.print( " width=\"" + wSize + "\"" );
    }
    showAttributes( guiRuntime );
    out.println( ">" );
    for( Map<Integer, Tablecell> cells : rows.values() )
    {
      out.println( "<tr>" );
      for( Tablecell cell : cells.values() )
      {
        cell.show( guiRuntime, parentContext, extra, supportGui4 );
      }
      out.println( "</tr>" );
    }
    out.println( "</table>" );
  }

}
