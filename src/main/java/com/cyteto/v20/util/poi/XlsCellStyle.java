/*
 * Holds optional cell formatting settings, independent of any workbook, and applies them to POI
 * cell styles and fonts of either format. A null field leaves that setting alone, except bold,
 * which starts as false and is always written to fonts. Colors become a palette index through
 * XlsWrapper for HSSF workbooks and are written as RGB for XSSF objects. matches checks an
 * existing font against these settings. equals and hashCode compare all settings through a cached
 * compound key that every setter clears.
 */
package com.cyteto.v20.util.poi;

import com.cyteto.v20.J;
import com.cyteto.v20.util.SimpleCompoundKey;

import java.awt.Color;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;

/**
 * Workbook-independent cell style settings which can be applied to
 * the cell styles and fonts of a workbook.
 */
public class XlsCellStyle {


    /**
     * Defaults to false rather than null, so hasFontSettings is true for a new instance.
     */
    private Boolean bold = false;
    private Boolean wrapText;
    private Color backgroundColor;
    private Color textColor;
    private String formatPattern;
    private Boolean italic;
    private Boolean underline;
    private Short fontSize;
    private String fontName;

    /**
     * Cached equality key built by getKey; every setter resets it to null so the next use rebuilds
     * it from the current values.
     */
    private SimpleCompoundKey key;


    /**
     * Applies the settings to a cell style of the wrapper's workbook; when any font setting
     * exists, a new font is created on every call.
     */
    public void applyTo( CellStyle hssfStyle, XlsWrapper xls )
    {
        // set style
        Workbook workbook = xls.getWorkbook();
        // Wrap text is only switched on, never off: a false value leaves the style unchanged.
        if( wrapText != null && wrapText ) {
            hssfStyle.setWrapText(wrapText);
        }

        if ( hasFontSettings() ) {
            Font font = workbook.createFont();
            applyTo( font, xls );
            hssfStyle.setFont( font );
        }


        if ( hasColorSettings() ) {
            if ( backgroundColor != null ) {
                // HSSF workbooks need a palette index from the wrapper, while XSSF styles take the
                // RGB color directly. For any other combination the background is skipped.
                if ( workbook instanceof HSSFWorkbook ) {
                    short colorIndex = xls.getColorIndex( backgroundColor, (HSSFWorkbook) workbook, true );
                    hssfStyle.setFillForegroundColor( colorIndex );
                    hssfStyle.setFillPattern( FillPatternType.SOLID_FOREGROUND );
                } else if ( hssfStyle instanceof XSSFCellStyle ) {
                    byte[] rgb = new byte[ 3 ];

                    // The cast keeps the low 8 bits, so a component of 200 is stored as -56;
                    // fixBytes reverses this when reading.
                    rgb[ 0 ] = (byte) ( backgroundColor.getRed() );
                    rgb[ 1 ] = (byte) ( backgroundColor.getGreen() );
                    rgb[ 2 ] = (byte) ( backgroundColor.getBlue() );
                    ( (XSSFCellStyle) hssfStyle ).setFillForegroundColor( new XSSFColor( rgb ) );
                    hssfStyle.setFillPattern( FillPatternType.SOLID_FOREGROUND );
                }
            }
        }

        if ( hasFormatSettings() ) {
            if ( formatPattern != null ) {
                // getFormat returns the index for the pattern, adding it to the workbook's format
                // table if it is not there yet.
                short format = workbook.createDataFormat().getFormat( formatPattern );
                hssfStyle.setDataFormat( format );
            }
        }

    }


    /**
     * Writes the font settings to the given font, skipping null fields except bold.
     */
    public void applyTo( Font font, XlsWrapper xls )
    {
        Workbook workbook = xls.getWorkbook();

        if ( textColor != null )


                if ( workbook instanceof HSSFWorkbook ) {
                    font.setColor( xls.getColorIndex( textColor, (HSSFWorkbook) workbook, true ) );
                } else if ( font instanceof XSSFFont) {
                    byte[] rgb = new byte[ 3 ];
                    rgb[ 0 ] = (byte) textColor.getRed();
                    rgb[ 1 ] = (byte) textColor.getGreen();
                    rgb[ 2 ] = (byte) textColor.getBlue();
                    ( (XSSFFont) font ).setColor( new XSSFColor( rgb ) );
                }


        font.setBold( bold );

        if ( fontSize != null ) {
            font.setFontHeightInPoints( fontSize );
        }

        if( italic != null ) {
            font.setItalic( italic );
        }

        if( underline != null ) {
            font.setUnderline( Font.U_SINGLE );
        }

        if( fontName != null ) {
            font.setFontName( fontName );
        }
    }


    /**
     * Returns true when the font agrees with every set field; null fields other than bold accept
     * any value. For an XSSF font without a color, a set text color never matches.
     */
    public boolean matches( Font font, XlsWrapper xls )
    {
        Workbook workbook = xls.getWorkbook();

        if ( textColor != null ) {
            if ( workbook instanceof HSSFWorkbook ) {
                if ( font.getColor() != xls.getColorIndex( textColor, (HSSFWorkbook ) workbook, false ) ) {
                    return false;
                }
            } else if ( font instanceof XSSFFont ) {
                XSSFColor color = ( (XSSFFont ) font ).getXSSFColor();
                if ( color == null ) {
                    return false;
                }
                // The stored bytes are signed, so they are turned back into 0 to 255 before
                // building a Color to compare.
                int[] rgb = fixBytes( color.getRGB() );
                if ( ! J.equal( textColor, new Color( rgb[ 0 ], rgb[ 1 ], rgb[ 2 ] ) ) ) {
                    return false;
                }
            }
        }

        if ( font.getBold() != bold ) {
            return false;
        }

        if ( fontSize != null ) {
            if ( font.getFontHeightInPoints() != fontSize ) {
                return false;
            }
        }

        if ( italic != null ) {
            if ( font.getItalic() != italic ) {
                return false;
            }
        }

        if ( underline != null ) {
            if ( font.getUnderline() != Font.U_SINGLE ) {
                return false;
            }
        }

        if ( fontName != null ) {
            if ( ! J.equal( font.getFontName(), fontName ) ) {
                return false;
            }
        }

        return true;
    }


    /**
     * Maps signed bytes to unsigned ints by adding 256 to negatives: -56 becomes 200, -1 becomes
     * 255, and 0 to 127 stay unchanged.
     */
    private int[] fixBytes( byte[] rgb )
    {
        int[] ints = new int[ rgb.length ];
        for ( int i = 0; i < rgb.length; i++ ) {
            ints[ i ] = rgb[ i ];
            if ( ints[ i ] < 0 ) {
                ints[ i ] = 256 + ints[ i ];
            }
        }
        return ints;
    }


    /**
     * Only the background counts as a color setting; the text color is checked with the font
     * settings.
     */
    public boolean hasColorSettings()
    {
        return backgroundColor != null;
    }


    public boolean hasFormatSettings()
    {
        return formatPattern != null;
    }


    public boolean hasFontSettings()
    {
        return bold != null || textColor != null || fontName != null || italic != null || underline != null || fontSize != null;
    }


    public Boolean getBold() {
        return bold;
    }


    public void setBold(Boolean bold) {
        this.bold = bold;
        this.key = null;
    }


    public Boolean getWrapText() {
        return wrapText;
    }


    public void setWrapText(Boolean wrapText) {
        this.wrapText = wrapText;
        this.key = null;
    }


    public Color getBackgroundColor() {
        return backgroundColor;
    }


    public void setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
        this.key = null;
    }


    /**
     * Returns the text color, the same value as getTextColor.
     */
    public Color getForegroundColor() {
        return textColor;
    }


    public void setTextColor(Color foregroundColor) {
        this.textColor = foregroundColor;
        this.key = null;
    }


    /**
     * Builds the key lazily from all nine settings, including wrapText and the background, so two
     * instances are equal only when every setting is equal.
     */
    private SimpleCompoundKey getKey()
    {
        if ( key == null ) {
            this.key = new SimpleCompoundKey(
                    backgroundColor,
                    bold,
                    textColor,
                    wrapText,
                    formatPattern,
                    fontName,
                    fontSize,
                    italic,
                    underline );
        }
        return key;
    }


    /**
     * Uses the same cached key as equals, which keeps the two consistent.
     */
    @Override
    public int hashCode() {
        return getKey().hashCode();
    }


    @Override
    public boolean equals( Object o ) {
        if ( o instanceof XlsCellStyle ) {
            return getKey().equals( ( (XlsCellStyle ) o ).getKey() );
        } else {
            return false;
        }
    }


    public String getFormatPattern() {
        return formatPattern;
    }


    public void setFormatPattern(String formatPattern) {
        this.formatPattern = formatPattern;
        this.key = null;
    }


    public Boolean getItalic() {
        return italic;
    }


    public void setItalic(Boolean italic) {
        this.italic = italic;
        this.key = null;
    }


    public Short getFontSize() {
        return fontSize;
    }


    public void setFontSize(Short fontSize) {
        this.fontSize = fontSize;
        this.key = null;
    }


    public String getFontName() {
        return fontName;
    }


    public void setFontName(String fontname) {
        this.fontName = fontname;
        this.key = null;
    }


    public Color getTextColor()
    {
        return textColor;
    }


    public Boolean getUnderline() {
        return underline;
    }


    public void setUnderline(Boolean underline) {
        this.underline = underline;
        this.key = null;
    }

}

// eof
