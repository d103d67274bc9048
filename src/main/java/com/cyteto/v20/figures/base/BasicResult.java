/*
 * Holds one figure result: its id, a dated value, a validity type that defaults to Valid, and
 * outdated and calculated flags. add folds another result into this one. A non-valid type from the
 * other result replaces this type, and a present value is summed while keeping the earlier of the
 * two timestamps. getAge gives the hours elapsed since the value's timestamp.
 */
package com.cyteto.v20.figures.base;

import com.cyteto.v20.document.DatedValue;
import com.cyteto.v20.document.ExpressionOperator;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.base.SimpleDatedValue;
import com.cyteto.v20.figures.Result;
import com.cyteto.v20.figures.ResultId;
import com.cyteto.v20.util.DateUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BasicResult implements Result {
    
    private ResultId id;
    private ResultType type;
    private DatedValue value;
    
    
    public BasicResult( ResultId id, DatedValue value ) {
        // Results built without an explicit type are Valid.
        this( id, value, ResultType.Valid );
    }
    
    public BasicResult( ResultId id, DatedValue value, ResultType type ) {
        this.id = id;
        this.value = value;
        this.type = type;
    }

    
    /**
     * @return the value
     */
    public DatedValue getValue() {
        return value;
    }

    
    public ResultId getId() {
        return id;
    }

    
    /* 
     * @see com.cyteto.v20.figures.Result#getType()
     */
    public ResultType getType() {
        return type;
    }
    
    
    /* 
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // Prints the value with its timestamp when there is one; otherwise only the type.
        if (value != null) {
            return value.getValue() + " (" + DATE_FORMAT.format( value.getTimestamp() ) + ")";
        }
        return type.toString();
    }

    
    /**
     * Millisecond precision, used by toString for the value's timestamp.
     */
    public static final DateFormat DATE_FORMAT = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss,SSS" );

    
    /* 
     * @see com.cyteto.v20.figures.Result#add(com.cyteto.v20.figures.Result)
     */
    public void add( Result result ) {
        
        // Any non-valid type from the other result overrides this one, and a later Valid result
        // never resets it.
        if (result.getType() != ResultType.Valid) {
            this.type = result.getType();
        }
        
        if (result.getValue() != null) {
            // Needs this result to have a value whenever the other one does. The sum is applied to
            // a new Value built from this value and then wrapped with the earlier timestamp, e.g.
            // 5 at 10:00 plus 3 at 09:00 gives 8 at 09:00.
            Value copy = new Value( value.getValue() );
            copy.apply( ExpressionOperator.ADD, result.getValue().getValue() );
            Date timestamp = DateUtils.getMin( value.getTimestamp(), result.getValue().getTimestamp() );
            this.value = new SimpleDatedValue( copy, timestamp );
        }
    }

    
    /* 
     * @see com.cyteto.v20.figures.Result#getAge(long)
     */
    public double getAge( long now ) {
        // now is in the same millisecond units as Date.getTime; the difference is turned into
        // hours by DateUtils.getHours, and a value must be present.
        return DateUtils.getHours( now - value.getTimestamp().getTime() );
    }
    
    /* 
     * @see com.cyteto.v20.figures.Result#getOutdated()
     */
    private boolean outdated = false;
    
    public boolean getOutdated() {
        return outdated;
    }
        
    public void setOutdated( boolean outdated ) {
        this.outdated  = outdated;
    }

    /** 
     * @see com.cyteto.v20.figures.Result#getCalculated()
     */
    private boolean calculated = false;
    
    public boolean getCalculated() {
        return calculated;
    }

    /** 
     * @see com.cyteto.v20.figures.Result#setCalculated(boolean)
     */
    public void setCalculated( boolean calculated ) {
        this.calculated  = calculated;
    }

}
