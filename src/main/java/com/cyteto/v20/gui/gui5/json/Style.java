/*
 * Holds the display settings of one grid cell as public mutable fields: colours and alignment as
 * strings, three text flags, and optional column and row spans. The setters convert an AWT Color
 * through HtmlUtils.format and an HAlign through getName, and clear the field when given null. The
 * static helpers accept a null Style and treat it as one with default settings and no colours.
 */
package com.cyteto.v20.gui.gui5.json;

import com.cyteto.v20.gui.HAlign;
import com.cyteto.v20.util.HtmlUtils;

import java.awt.Color;

/**
 * Style information for a cell
 */
public class Style {

    public String bgColor;
    public String fgColor;
    
    public boolean bold;
    public boolean italic;
    public boolean underline;
    
    public String textAlign;
    public String whiteSpace;
    
    /**
     * Null means no span was set.
     */
    public Integer colspan;
    public Integer rowspan;

    public void setForegroundColor( Color color ) {
        if( color != null ) {
            this.fgColor = HtmlUtils.format( color );
        } else {
            this.fgColor = null;
        }
    }

    public void setBackgroundColor( Color color ) {
        if( color != null ) {
            this.bgColor = HtmlUtils.format( color );
        } else {
            this.bgColor = null;
        }
    }

    public void setTextAlign( HAlign hAlign ) {
        if( hAlign != null ) {
            this.textAlign = hAlign.getName();
        } else {
            this.textAlign = null;
        }
    }

    /**
     * A span of 1 counts as no span: a rowspan of 2 gives true, while 1 or null gives false.
     */
    public boolean hasRowspan() {
        return rowspan != null && rowspan.intValue() > 1;
    }

    /**
     * A null style and a style whose every field is null or false both count as default. Setting
     * colspan or rowspan to 1 makes a style non-default, even though hasRowspan still returns
     * false.
     */
    public static boolean isDefault( Style style ) {
        if( style == null ) {
            return true;
        } else {
            return  style.bgColor == null &&
                    style.fgColor == null &&
                    style.textAlign == null &&
                    style.whiteSpace == null &&
                    style.bold == false &&
                    style.italic == false &&
                    style.underline == false &&
                    style.colspan == null &&
                    style.rowspan == null;
        }
    }

    /**
     * Returns null for a null style, so callers can read the colour without a null check of their
     * own.
     */
    public static String bgColor( Style style ) {
    	String bgColor = null;
    	if( style != null ) {
    		bgColor = style.bgColor;
    	}
    	return bgColor;
    }
    
    public static String fgColor( Style style ) {
    	String fgColor = null;
    	if( style != null ) {
    		fgColor = style.fgColor;
    	}
    	return fgColor;
    }

}
