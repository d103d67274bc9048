package com.cyteto.v20.gui.gui5.protocol;

/** Cell contents like buttons, which can span several rows and columns. */
public interface CellElement {

    /**
     * Number of rows this element spans.
     */
    void setRowspan( int rowspan );

    void setColspan( int colspan );

}
