package com.cyteto.v20.chart;

/**
 * A row or a column of one worksheet of a SpreadSheet.
 */
public class Selection {

  private SpreadSheet spreadSheet;
  private String worksheet;
  private boolean row;
  private int index;


  /**
   * @param row true for the row index, false for the column index.
   */
  public Selection( SpreadSheet spreadSheet, String worksheet, boolean row, int index ) {
    this.spreadSheet = spreadSheet;
    this.worksheet = worksheet;
    this.row = row;
    this.index = index;
  }


  /**
   * Number of cells: the width of the worksheet for a row, its height for a column.
   */
  public int size() {
    return ( row ? spreadSheet.getMaxX( worksheet ) : spreadSheet.getMaxY( worksheet ) ) + 1;
  }


  /**
   * The i-th cell of the selection, or the given default when there is no cell.
   */
  public Cell cellAt( int i, Cell defaultCell ) {
    Cell cell = row ? spreadSheet.get( worksheet, i, index ) : spreadSheet.get( worksheet, index, i );
    return cell == null ? defaultCell : cell;
  }


  /**
   * Sets the property on every cell of the selection. Missing cells are created as copies of the
   * base cell.
   */
  public void setProperty( String name, String value, Cell base ) {
    for ( int i = 0; i < size(); i++ ) {
      int x = row ? i : index;
      int y = row ? index : i;
      Cell cell = spreadSheet.get( worksheet, x, y );
      if ( cell == null ) {
        cell = new Cell( base );
        spreadSheet.set( worksheet, x, y, cell );
      }
      cell.setProperty( name, value );
    }
  }

}
