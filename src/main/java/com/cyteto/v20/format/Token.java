/*
 * Holds the optional formatting attributes of one output token: font, font size, foreground and
 * background colour, bold, italic, underline and horizontal alignment. Every attribute except the
 * two colours is kept in a wrapper field that stays null while the attribute has its default. The
 * setter turns the default into null and the getter turns null back into the default, so an
 * attribute never set and one set to its default look the same.
 */
package com.cyteto.v20.format;

import java.awt.Color;
import java.io.Serializable;

public class Token implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The horizontal codes LEFT to JUSTIFIED and the vertical codes TOP to BOTTOM reuse the values
     * 1 to 3, so a code only has meaning together with the property it is stored in.
     */
    public final static byte UNDEFINED = 0; // Undefined
    public final static byte LEFT = 1;
    public final static byte CENTER = 2;
    public final static byte RIGHT = 3;
    public final static byte JUSTIFIED = 4;
    public final static byte TOP = 1;
    public final static byte MIDDLE = 2;
    public final static byte BOTTOM = 3;

    private Byte font;
    private Float fontSize;
    private Color foregroundColor;
    private Color backgroundColor;
    private Boolean bold;
    private Boolean italic;
    private Boolean underline;
    private Byte align;


    public byte getAlign() {
        // The default here is LEFT, not UNDEFINED, so setAlign(LEFT) clears the field and
        // setAlign(UNDEFINED) stores 0.
        return align == null ? LEFT : align;
    }
    public void setAlign( byte _align ) {
        align = _align == LEFT ? null : _align;
    }

    public byte getFont() {
        return font == null ? UNDEFINED : font;
    }
    public void setFont( byte _font ) {
        font = _font == UNDEFINED ? null : _font;
    }


    public float getFontSize() {
        return fontSize == null ? 0 : fontSize;
    }
    public void setFontSize( float _fontSize ) {
        // A size of 0 means no size is set, so setFontSize(0) clears the field and getFontSize
        // then reports 0 again.
        fontSize = _fontSize == 0 ? null : _fontSize;
    }


    public Color getForegroundColor() {
        return foregroundColor;
    }
    public void setForegroundColor( Color _foregroundColor ) {
        foregroundColor = _foregroundColor;
    }


    public Color getBackgroundColor() {
        return backgroundColor;
    }
    public void setBackgroundColor( Color _backgroundColor ) {
        backgroundColor = _backgroundColor;
    }


    public boolean getBold() {
        return bold == null ? false : bold;
    }
    public void setBold( boolean _bold ) {
        // Passing false clears the field instead of storing false, because getBold already reports
        // false for null.
        bold = _bold ? _bold : null;
    }


    public boolean getItalic() {
        return italic == null ? false : italic;
    }
    public void setItalic( boolean _italic ) {
        italic = _italic ? _italic : null;
    }


    public boolean getUnderline() {
        return underline == null ? false : underline;
    }
    public void setUnderline( boolean _underline ) {
        underline = _underline ? _underline : null;
    }

}
