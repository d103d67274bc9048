package com.cyteto.v20.report;

import com.cyteto.v20.report.data.impl.StandardRow;

/**
 * A row of free cells (usually ExtraRowCells) that a report definition prints at a fixed
 * position, in addition to the rows of the data.
 */
public class ExtraRow extends StandardRow {

    private static final long serialVersionUID = 1L;

    private final ExtraRowPosition position;

    public ExtraRow( ExtraRowPosition position ) {
        this.position = position;
    }

    public ExtraRowPosition getPosition() {
        return position;
    }

}
