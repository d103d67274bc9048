package com.cyteto.v20.format.token;

import com.cyteto.v20.format.NestedToken;

/**
 * References a section with a heading. Level 1 is a chapter; deeper levels nest inside the open
 * section of the level above.
 */
public class Section extends NestedToken {

    private static final long serialVersionUID = 1L;

    private int level;
    private String number;
    private String heading;


    /**
     * The number may be null; it is printed before the heading, e.g. "2.1 Costs".
     */
    public Section( int _level, String _number, String _heading ) {
        level = _level;
        number = _number;
        heading = _heading;
    }


    public int getLevel() {
        return level;
    }


    public String getNumber() {
        return number;
    }


    public String getHeading() {
        return heading;
    }


    public String toString() {
        return "Section (" + level + ": " + heading + ")";
    }

}
