package com.cyteto.v20.watch;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/**
 * One watch: a value shown as a needle on a scale of coloured ranges.
 */
public class WatchResult {

    private String title;
    private String description;
    private BigDecimal value;
    private String valueCaption;
    private BigDecimal normalizedValue;
    /**
     * Ordered by start value; callers add to and remove from this live list.
     */
    private final List<WatchRange> ranges = new ArrayList<>();


    public String getTitle() {
        return title;
    }

    public void setTitle( String title ) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription( String description ) {
        this.description = description;
    }

    public BigDecimal getValue() {
        return value;
    }

    public void setValue( BigDecimal value ) {
        this.value = value;
    }

    public String getValueCaption() {
        return valueCaption;
    }

    public void setValueCaption( String valueCaption ) {
        this.valueCaption = valueCaption;
    }

    /**
     * The value on a scale of 0 to 100 percent.
     */
    public BigDecimal getNormalizedValue() {
        return normalizedValue;
    }

    public void setNormalizedValue( BigDecimal normalizedValue ) {
        this.normalizedValue = normalizedValue;
    }

    public List<WatchRange> getRanges() {
        return ranges;
    }


    /**
     * Rounds the value, the normalized value and those of every range half up to the given number
     * of digits. The captions are left as they are.
     */
    public void roundByDigits( int digits ) {
        if ( value != null ) {
            value = value.setScale( digits, RoundingMode.HALF_UP );
        }
        if ( normalizedValue != null ) {
            normalizedValue = normalizedValue.setScale( digits, RoundingMode.HALF_UP );
        }
        for ( WatchRange range : ranges ) {
            range.roundByDigits( digits );
        }
    }

}
