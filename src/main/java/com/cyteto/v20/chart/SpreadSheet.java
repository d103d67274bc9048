package com.cyteto.v20.chart;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.format.FormatterException;
import com.cyteto.v20.format.Writer;
import com.cyteto.v20.format.token.SimpleCell;
import com.cyteto.v20.format.token.Table;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

/**
 * The data of a chart as named worksheets of cells, addressed by column x and row y from 0. Each
 * worksheet has properties for its output: "BORDER" (border width) and "HEADERLINES" (number of
 * header rows). One worksheet is the current one; methods without a worksheet name use it.
 */
public class SpreadSheet {

  private final static String DEFAULT_WORKSHEET = "default";

  /**
   * HTML font sizes 1 to 7 as point sizes.
   */
  private final static float[] FONT_SIZES = { 8, 10, 12, 16, 24, 36, 48 };

  private Application application;

  private Map<String,Worksheet> worksheets = new HashMap<String,Worksheet>();

  private String currentWorksheet = DEFAULT_WORKSHEET;

  private Cell base = new Cell( "" );


  private static class Worksheet {
    Map<String,Cell> cells = new HashMap<String,Cell>();
    Map<String,String> properties = new HashMap<String,String>();
    int maxX;
    int maxY;
  }


  public SpreadSheet( Application application ) {
    this.application = application;
  }


  public String getCurrentWorksheet() {
    return currentWorksheet;
  }


  /**
   * Makes the worksheet the current one; it is created empty when it does not exist yet.
   */
  public void selectWorksheet( String worksheet ) {
    currentWorksheet = worksheet == null ? DEFAULT_WORKSHEET : worksheet;
  }


  private Worksheet worksheet( String name ) {
    Worksheet worksheet = worksheets.get( name );
    if ( worksheet == null ) {
      worksheet = new Worksheet();
      worksheets.put( name, worksheet );
    }
    return worksheet;
  }


  public void setWorksheetProperty( String name, String value ) {
    worksheet( currentWorksheet ).properties.put( name, value );
  }


  public Cell get( int x, int y ) {
    return get( currentWorksheet, x, y );
  }


  public Cell get( String worksheet, int x, int y ) {
    return worksheet( worksheet ).cells.get( x + ":" + y );
  }


  public void set( int x, int y, Cell cell ) {
    set( currentWorksheet, x, y, cell );
  }


  /**
   * A null cell removes the cell; the size of the worksheet stays.
   */
  public void set( String worksheet, int x, int y, Cell cell ) {
    Worksheet ws = worksheet( worksheet );
    if ( cell == null ) {
      ws.cells.remove( x + ":" + y );
      return;
    }
    ws.cells.put( x + ":" + y, cell );
    ws.maxX = Math.max( ws.maxX, x );
    ws.maxY = Math.max( ws.maxY, y );
  }


  /**
   * The highest column index in use; 0 for an empty worksheet.
   */
  public int getMaxX() {
    return getMaxX( currentWorksheet );
  }


  public int getMaxX( String worksheet ) {
    return worksheet( worksheet ).maxX;
  }


  /**
   * The highest row index in use; 0 for an empty worksheet.
   */
  public int getMaxY() {
    return getMaxY( currentWorksheet );
  }


  public int getMaxY( String worksheet ) {
    return worksheet( worksheet ).maxY;
  }


  /**
   * Removes all cells of the current worksheet; its properties stay.
   */
  public void clear() {
    Worksheet ws = worksheet( currentWorksheet );
    ws.cells.clear();
    ws.maxX = 0;
    ws.maxY = 0;
  }


  /**
   * The empty cell from which cells created by formatting are copied.
   */
  public Cell getBase() {
    return base;
  }


  public Selection selectRow( int y ) {
    return new Selection( this, currentWorksheet, true, y );
  }


  public Selection selectColumn( int x ) {
    return new Selection( this, currentWorksheet, false, x );
  }


  /**
   * Writes the current worksheet as one table. The first HEADERLINES rows are header cells in
   * bold; the cell properties give background color, font size and style.
   */
  public void format( Application application, Writer writer ) throws FormatterException {
    Worksheet ws = worksheet( currentWorksheet );
    int headerLines = parseInt( ws.properties.get( "HEADERLINES" ), 0 );

    Table table = new Table( ws.maxX + 1 );
    table.setBorder( parseInt( ws.properties.get( "BORDER" ), 1 ) );
    writer.write( table );

    for ( int y = 0; y <= ws.maxY; y++ ) {
      for ( int x = 0; x <= ws.maxX; x++ ) {
        Cell cell = get( x, y );
        SimpleCell simpleCell = new SimpleCell( cell == null ? "" : cell.format( application ) );
        simpleCell.setBorder( table.getBorder() );
        if ( y < headerLines ) {
          simpleCell.setHeader( true );
          simpleCell.setBold( true );
        }
        if ( cell != null ) {
          String color = cell.getProperty( "BGCOLOR" );
          if ( color != null ) {
            try {
              simpleCell.setBackgroundColor( Color.decode( color ) );
            } catch ( NumberFormatException ex ) {
              this.application.log( ex );
            }
          }
          int size = parseInt( cell.getProperty( "FONT.SIZE" ), 0 );
          if ( size >= 1 && size <= FONT_SIZES.length ) {
            simpleCell.setFontSize( FONT_SIZES[size - 1] );
          }
          String style = cell.getProperty( "FONT.STYLE" );
          if ( "ITALIC".equalsIgnoreCase( style ) ) {
            simpleCell.setItalic( true );
          } else if ( "BOLD".equalsIgnoreCase( style ) ) {
            simpleCell.setBold( true );
          }
        }
        writer.write( simpleCell );
      }
    }
    writer.close( table );
  }


  private static int parseInt( String value, int defaultValue ) {
    if ( value == null ) {
      return defaultValue;
    }
    try {
      return Integer.parseInt( value.trim() );
    } catch ( NumberFormatException ex ) {
      return defaultValue;
    }
  }

}
