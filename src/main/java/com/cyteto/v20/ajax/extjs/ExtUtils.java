package com.cyteto.v20.ajax.extjs;

import java.awt.Color;

/**
 * Sizes and colors of the ExtJS based gui: converts text rows and columns into pixels for the
 * default font of ExtJS (12px tahoma) and gives the background color of an ExtJS theme.
 */
public class ExtUtils {


    // Height of one text row in pixels
    private static final int ROW_HEIGHT = 16;

    // Average width of one character in pixels
    private static final int COLUMN_WIDTH = 7;

    // Border and padding of a form field in pixels
    private static final int FIELD_PADDING = 6;

    // Background of the themes "gray" (the default), "blue" and "access"
    private static final Color GRAY = new Color( 0xf1f1f1 );
    private static final Color BLUE = new Color( 0xdfe8f6 );
    private static final Color ACCESS = new Color( 0x393d4e );


    /**
     * The height of a text field showing the given number of rows, e.g. 3 rows give 54 pixels.
     */
    public static int textRowsIntoPixels( int rows ) {
        return rows * ROW_HEIGHT + FIELD_PADDING;
    }


    /**
     * The width of a text field showing the given number of characters, e.g. 50 columns give
     * 356 pixels.
     */
    public static int textColumnsIntoPixels( int columns ) {
        return columns * COLUMN_WIDTH + FIELD_PADDING;
    }


    /**
     * The background color of the given ExtJS theme; an unknown theme or null gives the one of
     * the default theme "gray".
     */
    public static Color getColorForTheme( String theme ) {
        if ( "blue".equalsIgnoreCase( theme ) ) {
            return BLUE;
        }
        if ( "access".equalsIgnoreCase( theme ) ) {
            return ACCESS;
        }
        return GRAY;
    }


}
