package com.cyteto.v20.util;

import com.cyteto.v20.document.Value;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Date;

public class XlsCell {

    private Value value;

    private Date date;

    private boolean isNumeric = false;

    private boolean isError = false;

    private Value message;

    public static XlsCell NULL_CELL = new XlsCell( new Value ( (byte)0 ) );

    public static Date LOW_DATE;
    public static Date HIGH_DATE;
    static {
      try {
        // HIGH_DATE has to be the maximum value for which 'here' there are dates 
        LOW_DATE = new DateTime("1.1.1970").getTime();
        HIGH_DATE = new DateTime("31.12.2037").getTime(); 
      } catch (Exception p_e) {
        // fail silently here
      } 
    }
    
    
    /** The NumberFormatting used to display the number
        if it is used to display a value in the table 
        which is outside of the scope for actual dates ... */
    private static final NumberFormat numberFormat = 
        new DecimalFormat( "####" );

    
    public XlsCell( Value p_value ) {
        value = p_value;
    }


    public XlsCell( Date p_date, double p_numericValue ) {
        date = p_date;
        value = new Value( p_numericValue );
        isNumeric = true;
    }


    protected XlsCell( String p_errorMessage ) {
        message = new Value( p_errorMessage );
        isError = true;
    }


    public String stringValue() {
        if (isNumeric) {
          if (date != null && (date.before( LOW_DATE ) || date.after( HIGH_DATE )) ) {
            return numberFormat.format(value.doubleValue());
          }
          
          return new DateTime( date ) + " (" + numberFormat.format( value.doubleValue () ) + ")";
        }
        return (value.stringValue());
    }


    public double doubleValue() {
        if (isNumeric) {
          try {
            // we parse the string value using the number format here!
            Number asNumber = numberFormat.parse (value.stringValue ());
            return asNumber.doubleValue ();
          } catch (ParseException p_e) {
            // we just don't care here and return the normal double value of our value object!
          }
        } 
        
        return value.doubleValue ();
    }


    public String getNumberString() {
        if (isNumeric) {
            return( numberFormat.format( value.doubleValue() ) );
        }
        return (value.stringValue());
    }


    public boolean isNumeric() {
        return (isNumeric);
    }


    public static XlsCell error( String p_errorMessage ) {
        return (new XlsCell( p_errorMessage ));
    }


    /**
     * Return the Date value.
     * @return the date value or null if it was not date.
     */
    public Date getDate() {
        return (date);
    }

    
    /**
     * Return the number value.
     */
    public Value getNumber() {
     return (getValue());
    }

    public Value getValue() {
        if (isError) {
            return (message);
        }
        return (value);
    }

    public String toString() {
        return( stringValue() );
    }

}
