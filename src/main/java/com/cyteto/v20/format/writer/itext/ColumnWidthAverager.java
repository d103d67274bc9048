package com.cyteto.v20.format.writer.itext;

import com.cyteto.v20.format.token.Cell;
import com.cyteto.v20.format.token.Table;

import java.util.HashMap;
import java.util.Map;

/**
 * Estimates relative column widths of one table from the text written into its cells: each
 * column gets the average length of the longest text line of its cells. A cell spanning several
 * columns shares its length among them.
 */
public class ColumnWidthAverager {

    private int columns;

    private float[] lengthSums;

    private int[] cellCounts;

    /**
     * The next column of the current row.
     */
    private int position;

    /**
     * First column of each open cell.
     */
    private Map<Cell, Integer> cellColumns = new HashMap<Cell, Integer>();

    /**
     * Longest line written so far into each open cell.
     */
    private Map<Cell, Integer> cellLengths = new HashMap<Cell, Integer>();


    public ColumnWidthAverager( Table table ) {
        columns = Math.max( 1, table.getColumns() );
        lengthSums = new float[columns];
        cellCounts = new int[columns];
    }


    /**
     * Places the cell at the next column, starting a new row when the current one is full.
     */
    public void open( Cell cell ) {
        if( position >= columns ) {
            position = 0;
        }
        cellColumns.put( cell, position );
        cellLengths.put( cell, 0 );
        position += Math.max( 1, cell.getColSpan() );
    }


    public void addText( Cell cell, String text ) {
        Integer length = cellLengths.get( cell );
        if( length == null || text == null ) return;
        for( String line : text.split( "\n" ) ) {
            length = Math.max( length, line.length() );
        }
        cellLengths.put( cell, length );
    }


    public void close( Cell cell ) {
        Integer column = cellColumns.remove( cell );
        Integer length = cellLengths.remove( cell );
        if( column == null ) return;
        int span = Math.max( 1, cell.getColSpan() );
        for( int i = column; i < column + span && i < columns; i++ ) {
            lengthSums[i] += (float) length / span;
            cellCounts[i]++;
        }
    }


    /**
     * Average length per column; 0 for a column without cells.
     */
    public float[] getWidths() {
        float[] widths = new float[columns];
        for( int i = 0; i < columns; i++ ) {
            widths[i] = cellCounts[i] == 0 ? 0 : lengthSums[i] / cellCounts[i];
        }
        return widths;
    }

}
