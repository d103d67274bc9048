package com.cyteto.v20.report.brd;

import com.cyteto.v20.util.HtmlUtils;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.awt.Color;

/**
 * One cell of a BRD row: its value and its colours, kept as HTML colour texts.
 */
@XStreamAlias("Cell")
public class BrdCell {

    @XStreamAlias("Value")
    private BrdValue value;

    @XStreamAlias("Background")
    private String backgroundColor;

    @XStreamAlias("Foreground")
    private String foregroundColor;


    public BrdValue getValue() {
        return value;
    }

    public void setValue( BrdValue value ) {
        this.value = value;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Null removes the colour.
     */
    public void setBackgroundColor( Color color ) {
        this.backgroundColor = color == null ? null : HtmlUtils.format( color );
    }

    public String getForegroundColor() {
        return foregroundColor;
    }

    /**
     * Null removes the colour.
     */
    public void setForegroundColor( Color color ) {
        this.foregroundColor = color == null ? null : HtmlUtils.format( color );
    }

}
