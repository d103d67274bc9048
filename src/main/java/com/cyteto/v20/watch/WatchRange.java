package com.cyteto.v20.watch;

import java.awt.Color;
import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * One coloured section of a watch scale. It starts at its start value and reaches up to the start
 * of the next range.
 */
public class WatchRange {

    private BigDecimal startValue;
    private String startCaption;
    private BigDecimal startNormalized;
    private Color color;


    public BigDecimal getStartValue() {
        return startValue;
    }

    public void setStartValue( BigDecimal startValue ) {
        this.startValue = startValue;
    }

    public String getStartCaption() {
        return startCaption;
    }

    public void setStartCaption( String startCaption ) {
        this.startCaption = startCaption;
    }

    /**
     * The start on a scale of 0 to 100 percent.
     */
    public BigDecimal getStartNormalized() {
        return startNormalized;
    }

    public void setStartNormalized( BigDecimal startNormalized ) {
        this.startNormalized = startNormalized;
    }

    public Color getColor() {
        return color;
    }

    public void setColor( Color color ) {
        this.color = color;
    }


    /**
     * Rounds the start value and its normalized form half up to the given number of digits.
     */
    void roundByDigits( int digits ) {
        if ( startValue != null ) {
            startValue = startValue.setScale( digits, RoundingMode.HALF_UP );
        }
        if ( startNormalized != null ) {
            startNormalized = startNormalized.setScale( digits, RoundingMode.HALF_UP );
        }
    }

}
