/*
 * Token for a table: the column count plus cell spacing and cell padding. Unlike the other tokens,
 * these settings are plain ints that use -1 to mean not set, rather than null wrapper fields.
 */
package com.cyteto.v20.format.token;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * References a table.
 */
@XStreamAlias( "Table" )
public class Table extends Rectangle {

    private int columns;
    /**
     * -1 marks spacing and every padding as not set.
     */
    private int cellspacing = -1;
    private int cellpadding = -1;
    private int cellpaddingTop = -1;
    private int cellpaddingRight = -1;
    private int cellpaddingBottom = -1;
    private int cellpaddingLeft = -1;


    public Table( int _columns ) {
        setColumns( _columns );
    }


    public int getColumns() {
        return columns;
    }


    public void setColumns( int _columns ) {
        columns = _columns;
    }


    public int getCellspacing() {
        return cellspacing;
    }


    public void setCellspacing( int _cellspacing ) {
        cellspacing = _cellspacing;
    }


    public int getCellpadding() {
        return cellpadding;
    }


    public int getCellpaddingTop() {
        // Each side falls back to cellpadding when its own value is -1. For example, after
        // setCellpadding(4) and setCellpaddingTop(0), the top returns 0 and the other three sides
        // return 4. cellpadding may itself still be -1.
        return cellpaddingTop == -1 ? cellpadding : cellpaddingTop;
    }


    public int getCellpaddingRight() {
        return cellpaddingRight == -1 ? cellpadding : cellpaddingRight;
    }


    public int getCellpaddingBottom() {
        return cellpaddingBottom == -1 ? cellpadding : cellpaddingBottom;
    }


    public int getCellpaddingLeft() {
        return cellpaddingLeft == -1 ? cellpadding : cellpaddingLeft;
    }


    public void setCellpadding( int _cellpadding ) {
        cellpadding = _cellpadding;
    }


    public void setCellpaddingTop( int _cellpadding ) {
        cellpaddingTop = _cellpadding;
    }


    public void setCellpaddingRight( int _cellpadding ) {
        cellpaddingRight = _cellpadding;
    }


    public void setCellpaddingBottom( int _cellpadding ) {
        cellpaddingBottom = _cellpadding;
    }


    public void setCellpaddingLeft( int _cellpadding ) {
        cellpaddingLeft = _cellpadding;
    }


    public String toString() {
        return "Table (" + columns + ")";
    }

}
