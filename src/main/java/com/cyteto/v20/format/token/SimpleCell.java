/*
 * A table cell holding one typed value (text, number, date or boolean) instead of nested tokens.
 * It also has an optional name, so it can be found as a named token. Numbers of every primitive
 * width are stored as Double, and dates as a copy of the given Date. stringValue renders the value
 * through an attached formatter when one is set and through toString otherwise, and getTokenString
 * returns that rendering. The typed accessors throw when the stored type differs.
 */
package com.cyteto.v20.format.token;

import com.cyteto.v20.format.SimpleToken;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;

@XStreamAlias( "C" )
public class SimpleCell extends Cell implements SimpleToken, NamedToken {

    private static final long serialVersionUID = 1L;

    /**
     * TEXT is never stored: a null type field stands for it, and getType maps null back to TEXT.
     */
    public final static byte TEXT = 0;
    public final static byte NUMBER = 1;
    public final static byte DATE = 2;
    public final static byte BOOLEAN = 3;

    private Byte type;
    /**
     * Holds a String, Double, Date or Boolean to match type; the casts in stringValue and in the
     * typed accessors rely on that pairing.
     */
    private Object value;
    private NumberFormat numberFormat;
    /**
     * Consulted only when numberFormat is null.
     */
    private NumberFormat userNumberFormat;
    
    private DateFormat dateFormat;

    private String name = null;
    
    /**
     * Holds a number pattern or a date pattern depending on the constructor used, and
     * getDateFormatPattern returns it in both cases. stringValue does not read it.
     */
    private String formatPattern;
    
    
    public SimpleCell( String _value ) {
        type = null; // null means TEXT
        value = _value;
    }
    
    
    public SimpleCell( String _name, String _value ) {
        this( _value );
        setTokenName( _name );
    }
    

    /**
     * int, long and float widen to double, so new SimpleCell(7, null) stores 7.0 and, with no
     * formatter, renders as '7.0'.
     */
    public SimpleCell( int _value, String _formatPattern ) {
        this( (double) _value, _formatPattern );
    }
    
    public SimpleCell( long _value, String _formatPattern ) {
        this( (double) _value, _formatPattern );
    }

    public SimpleCell( float _value, String _formatPattern ) {
        this( (double) _value, _formatPattern );
    }

    public SimpleCell( double _value ) {
        this( _value, null );
    }

    public SimpleCell( float _value ) {
        this( _value, null );
    }

    public SimpleCell( int _value ) {
        this( _value, null );
    }

    public SimpleCell( long _value ) {
        this( _value, null );
    }

    public SimpleCell( double _value, String _formatPattern ) {
        type = NUMBER;
        value = _value;
        formatPattern = _formatPattern;
    }

    public SimpleCell( Date _value ) {
        type = DATE;
        // A null argument throws NullPointerException from getTime.
        value = new Date( _value.getTime() ); // defensive copy
    }
    
    public SimpleCell( Date _value, byte _originalType, String _dateFormatPattern ) {
        this( _value );
        formatPattern = _dateFormatPattern;
        
    }
    
    public String getDateFormatPattern() {
        return formatPattern;
    }


    public SimpleCell( boolean _value ) {
        type = BOOLEAN;
        value = _value;
    }
    

    public String stringValue() {
        // A null value gives null, not an empty string.
        if( value == null ) return null;
        if( type == null || type == TEXT ) {
            return (String) value;
        } else if( type == NUMBER ) {
            // numberFormat takes precedence over userNumberFormat. With neither set, 1234.5
            // renders as '1234.5'. Booleans fall through to the last branch and render as 'true'
            // or 'false'.
            if( numberFormat != null ) return numberFormat.format( (Double) value );
            if( userNumberFormat != null ) return userNumberFormat.format( (Double) value );
            return value.toString();
        } else if( type == DATE ) {
            if( dateFormat != null ) return dateFormat.format( (Date) value );
            return value.toString();
        } else {
            return value.toString();
        }
    }
    
    
    public double doubleValue() {
        // Unboxes the stored Double. Any other type throws rather than being converted, including
        // a text cell holding digits.
        if( type == NUMBER ) return (Double) value;
        throw new RuntimeException( "Cannot get number value from cell of non-number type." );
    }
    
    
    public Date dateValue() {
        if( type == DATE ) return (Date) value;
        throw new RuntimeException( "Cannot get date value from cell of non-date type." );
    }
    
    
    public boolean booleanValue() {
        if( type == BOOLEAN ) return (Boolean) value;
        throw new RuntimeException( "Cannot get boolean value from cell of non-boolean type." );
    }

    
    public String toString() {
        return "SimpleCell (" + stringValue() + ")";
    }



    public byte getType() {
        return type == null ? TEXT : type;
    }


    public NumberFormat getNumberFormat() {
        return numberFormat;
    }


    public void setNumberFormat( NumberFormat _numberFormat ) {
        numberFormat = _numberFormat;
    }
    
    
    public NumberFormat getUserNumberFormat() {
        return userNumberFormat;
    }


    public void setUserNumberFormat( NumberFormat _userNumberFormat ) {
        userNumberFormat = _userNumberFormat;
    }

    
    public DateFormat getDateFormat() {
        return dateFormat;
    }


    public void setDateFormat( DateFormat _dateFormat ) {
        dateFormat = _dateFormat;
    }


    @Override
    public String getTokenName() {
        return name;
    }


    @Override
    public void setTokenName( String _name ) {
        name = _name;
    }


    @Override
    public String getTokenString() {
        return stringValue();
    }

}
