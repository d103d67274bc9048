/*
 * Token for one table cell. It adds row span, column span, a header flag and a text-wrapping flag
 * to the rectangle's size and border settings. As in the other tokens, each field stays null at
 * its default (span 1, flags false) and the getters supply that default.
 */
package com.cyteto.v20.format.token;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * References a table cell.
 */
@XStreamAlias( "Cell" )
public class Cell extends Rectangle {

    private static final long serialVersionUID = 1L;
    
    private Integer rowSpan;
    private Integer colSpan;
    private Boolean header;
    private Boolean wrapText;

    
    public Cell() {
    }
    
    
    /**
     * Column span comes first, matching toString, which prints for example 'Cell (2x1)' for a cell
     * two columns wide and one row high.
     */
    public Cell( int _colSpan, int _rowSpan ) {
        this();
        setColSpan( _colSpan );
        setRowSpan( _rowSpan );
    }
    
    
    public int getRowSpan() {
        return rowSpan == null ? 1 : rowSpan;
    }
    
    
    public void setRowSpan( int _rowSpan ) {
        rowSpan = _rowSpan == 1 ? null : _rowSpan;
    }
    
    
    public int getColSpan() {
        return colSpan == null ? 1 : colSpan;
    }
    
    
    public void setColSpan( int _colSpan ) {
        colSpan = _colSpan == 1 ? null : _colSpan;
    }
    

    public boolean getHeader() {
        return header == null ? false : header;
    }
    
    
    public void setHeader( boolean _header ) {
        header = _header ? _header : null;
    }
    
    
    public String toString() {
        return "Cell (" + getColSpan() + "x" + getRowSpan() + ")";
    }
    
    
    public void setWrapText( boolean _wrapText ) {
        wrapText = _wrapText ? _wrapText : null;
    }
    
    
    public boolean getWrapText() {
        return wrapText == null ? false : wrapText;
    }
    
    
}
