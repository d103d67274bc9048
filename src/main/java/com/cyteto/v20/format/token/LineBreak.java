package com.cyteto.v20.format.token;

import com.cyteto.v20.format.Token;

/**
 * References a line break. A break inside a cell stays in the cell instead of starting a new row
 * or line of the output.
 */
public class LineBreak extends Token {

    private static final long serialVersionUID = 1L;

    private boolean breakInsideCell;


    public LineBreak() {
    }


    public LineBreak( boolean _breakInsideCell ) {
        breakInsideCell = _breakInsideCell;
    }


    public boolean getBreakInsideCell() {
        return breakInsideCell;
    }

}
