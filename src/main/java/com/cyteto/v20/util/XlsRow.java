/*
 * Holds one spreadsheet row's cells in insertion order; reads past the end return the shared
 * NULL_CELL.
 */
package com.cyteto.v20.util;

import java.util.ArrayList;
import java.util.List;

public class XlsRow {

    private List<XlsCell> cells = new ArrayList<XlsCell>();

    
    public int size() {
        return( cells.size() );
    }


    public XlsCell get( int index ) {
        // A negative index still throws from the list.
        if ( index>=cells.size() ) {
            return( XlsCell.NULL_CELL );
        }
        return( cells.get( index ) );
    }

    
    public void add( XlsCell p_cell ) {
        cells.add( p_cell );
    }
    
    
    @Override
    public String toString() {
        return( cells.toString() );
    }
    
}
