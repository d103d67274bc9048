/*
 * Models one row of cells for XStream XML mapping, filled through a current cell that is created
 * and appended on first use; newCell closes it so the next currentCell call starts a fresh cell.
 */
package com.cyteto.v20.report.brd;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias("Row")
public class BrdRow {

    @XStreamAlias("Cells")
    private List<BrdCell> cells = new ArrayList<BrdCell>();
    
    /**
     * Left out of the XML, so after reading it is null and the next currentCell call appends a new
     * cell.
     */
    @XStreamOmitField
    private BrdCell currentCell;
    
    private String index;
    
    @XStreamAlias("Link")
    private String link;

    /**
     * Repeated calls without newCell return the same cell.
     */
    public BrdCell currentCell() {
        if ( currentCell == null ) {
            currentCell = new BrdCell();
            cells.add( currentCell );
        }
        return currentCell;
    }
    
    public void setIndex( String index ) {
        this.index = index;
    }

    public void newCell() {
        currentCell = null;
    }

    public BrdCell getCell( int index ) {
        return cells.get( index );
    }
    
    public boolean has( int index ) {
        return index < cells.size() && index >= 0;
    }
    
    public int size() {
        return cells.size();
    }

    public String getLink() { return link; }
    public void setLink(String link) { this.link = link; }
    
    
}
