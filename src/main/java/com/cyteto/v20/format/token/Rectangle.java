/*
 * Layout settings shared by tables and cells: vertical alignment, border width and colour, and
 * width and height given either absolutely or as a percentage. The numeric settings are null at
 * their defaults, and the getters supply those defaults.
 */
package com.cyteto.v20.format.token;

import com.cyteto.v20.format.NestedToken;

import java.awt.Color;

/**
 * References either a table or a cell.
 */
public abstract class Rectangle extends NestedToken {

    public final static byte TOP = 1;
    public final static byte MIDDLE = 2;
    public final static byte BOTTOM = 3;

    private Byte vAlign;

    /**
     * Starts at 0 rather than null because null is read as 1. A new table or cell therefore has no
     * border until setBorder is called, and setBorder(1) stores null.
     */
    private Integer border = 0; // Default border is an exception (null means 1 here)
    private Integer widthAbsolute;
    private Float widthPercent;
    private Integer heightAbsolute;
    private Float heightPercent;
    private Color borderColor;


    public Color getBorderColor() {
        return borderColor;
    }


    public void setBorderColor( Color _color ) {
        borderColor = _color;
    }


    /**
     * A returned 0 means no width was set in this form. Absolute and percentage widths are stored
     * separately, so each must be checked.
     */
    public int getWidthAbsolute() {
        return widthAbsolute == null ? 0 : widthAbsolute;
    }


    public void setWidthAbsolute( int _widthAbsolute ) {
        widthAbsolute = _widthAbsolute == 0 ? null : _widthAbsolute;
    }


    public float getWidthPercent() {
        return widthPercent == null ? 0 : widthPercent;
    }


    public void setWidthPercent( float _widthPercent ) {
        widthPercent = _widthPercent == 0 ? null : _widthPercent;
    }


    public int getHeightAbsolute() {
        return heightAbsolute == null ? 0 : heightAbsolute;
    }


    public void setHeightAbsolute( int _heightAbsolute ) {
        heightAbsolute = _heightAbsolute == 0 ? null : _heightAbsolute;
    }


    public float getHeightPercent() {
        return heightPercent == null ? 0 : heightPercent;
    }


    public void setHeightPercent( float _heightPercent ) {
        heightPercent = _heightPercent == 0 ? null : _heightPercent;
    }


    public int getBorder() {
        return border == null ? 1 : border;
    }


    public void setBorder( int _border ) {
        border = _border == 1 ? null : _border;
    }


    public byte getVAlign() {
        // Null means TOP, which has the same value 1 as Token.TOP.
        return vAlign == null ? TOP : vAlign;
    }


    public void setVAlign( byte _vAlign ) {
        vAlign = _vAlign == TOP ? null : _vAlign;
    }


}
