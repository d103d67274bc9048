/*
 * Turns the current date or time into one fixed-size piece of an auto number. createElement maps
 * shorthand element types such as YYYY, MMM, CW or TIME onto a DATE element by filling in any
 * missing TYPE, LENGTH and SUBTYPE values. The constructor then supplies defaults for whatever is
 * still unset. getValue reads a fresh DateTime on every call and renders the part chosen by TYPE
 * and SUBTYPE, passing most results through the inherited format. isValid reuses getValue, so with
 * on-change reset a stored value is accepted only while the current clock still produces the same
 * text.
 */
package com.cyteto.v20.util.autonumber;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.text.RomanNumberFormat;

import java.util.Calendar;

public class DateNumberElement extends NumberFormatElement {

    /**
     * Field initializers run after the superclass constructor returns, so this reads specification
     * as that constructor left it. The month, weekday and AM/PM captions in getValue all come from
     * this application.
     */
    protected Application application = specification.getApplication();

    /**
     * Builds a date element from a specification document. A type of DATE in any letter case is
     * used as it stands, while the shorthand names below are matched case-sensitively, and
     * anything else ends in a FormatException. For MMM with no attributes, for example, TYPE
     * becomes MONTH, LENGTH 3 and SUBTYPE NAME, and the document's type is rewritten to DATE
     * before construction.
     */
    public static NumberFormatElement createElement( Document specification )
    throws FormatException {

        if ( specification.getType().toUpperCase().equals( "DATE" ) ) {

            return new DateNumberElement( specification );

        }

        // The three flags are taken before any value is added, so an attribute already given in
        // the document is never replaced by a shorthand default.
        boolean setType = false;
        boolean setSubType = false;
        boolean setLength = false;

        if ( !specification.hasValue( "TYPE" ) ) {

            setType = true;

        }

        if ( !specification.hasValue( "LENGTH" ) ) {

            setLength = true;

        }

        if ( !specification.hasValue( "SUBTYPE" ) ) {

            setSubType = true;

        }

        if ( specification.getType().equals( "YYYY" ) ) {

            // If any addValue throws DuplicateValueException, the remaining additions in this
            // block are skipped and the exception is dropped; the type is still rewritten to DATE
            // below.
            try {

                if ( setType ) {

                    specification.addValue( "TYPE", new Value( "YEAR" ), false );

                }

                if ( setLength ) {

                    specification.addValue( "LENGTH", new Value( 4 ), false );

                }

                if ( setSubType ) {

                    specification.addValue( "SUBTYPE", new Value( "DECIMAL" ), false );

                }

            }
            catch ( DuplicateValueException ex ) {
            }

            // After this rewrite the same document takes the DATE branch at the top of this method
            // on any later call.
            specification.setType( "DATE" );

            return new DateNumberElement( specification );

        }

        if ( specification.getType().equals( "YY" ) ) {

            try {

                if ( setType ) {

                    specification.addValue( "TYPE", new Value( "YEAR" ), false );

                }

                if ( setLength ) {

                    specification.addValue( "LENGTH", new Value( 2 ), false );

                }

                if ( setSubType ) {

                    specification.addValue( "SUBTYPE", new Value( "DECIMAL" ), false );

                }
            }
            catch ( DuplicateValueException ex ) {
            }

            specification.setType( "DATE" );

            return new DateNumberElement( specification );

        }

        if ( specification.getType().equals( "MM" ) ) {

            try {

                if ( setType ) {

                    specification.addValue( "TYPE", new Value( "MONTH" ), false );

                }

                if ( setLength ) {

                    specification.addValue( "LENGTH", new Value( 2 ), false );

                }

                if ( setSubType ) {

                    specification.addValue( "SUBTYPE", new Value( "DECIMAL" ), false );

                }

            }
            catch ( DuplicateValueException ex ) {
            }

            specification.setType( "DATE" );

            return new DateNumberElement( specification );

        }

        if ( specification.getType().equals( "MMM" ) ) {

            try {

                if ( setType ) {

                    specification.addValue( "TYPE", new Value( "MONTH" ), false );

                }

                if ( setLength ) {

                    specification.addValue( "LENGTH", new Value( 3 ), false );

                }

                if ( setSubType ) {

                    specification.addValue( "SUBTYPE", new Value( "NAME" ), false );

                }

            }
            catch ( DuplicateValueException ex ) {
            }

            specification.setType( "DATE" );

            return new DateNumberElement( specification );

        }

        if ( specification.getType().equals( "DD" ) ) {

            try {

                if ( setType ) {

                    specification.addValue( "TYPE", new Value( "DAY" ), false );

                }

                if ( setLength ) {

                    specification.addValue( "LENGTH", new Value( 2 ), false );

                }

                if ( setSubType ) {

                    specification.addValue( "SUBTYPE", new Value( "DECIMAL" ), false );

                }

            }
            catch ( DuplicateValueException ex ) {
            }

            specification.setType( "DATE" );

            return new DateNumberElement( specification );

        }

        if ( specification.getType().equals( "DDD" ) ) {

            try {

                if ( setType ) {

                    specification.addValue( "TYPE", new Value( "DAY" ), false );

                }

                if ( setLength ) {

                    specification.addValue( "LENGTH", new Value( 3 ), false );

                }

                if ( setSubType ) {

                    specification.addValue( "SUBTYPE", new Value( "NAME" ), false );

                }

            }
            catch ( DuplicateValueException ex ) {
            }

            specification.setType( "DATE" );

            return new DateNumberElement( specification );

        }

        if ( specification.getType().equals( "CW" ) ) {

            try {

                if ( setType ) {

                    specification.addValue( "TYPE", new Value( "WEEK" ), false );

                }

                if ( setLength ) {

                    specification.addValue( "LENGTH", new Value( 2 ), false );

                }

                if ( setSubType ) {

                    specification.addValue( "SUBTYPE", new Value( "DECIMAL" ), false );

                }

            }
            catch ( DuplicateValueException ex ) {
            }

            specification.setType( "DATE" );

            return new DateNumberElement( specification );

        }

        if ( specification.getType().equals( "TIME" ) ) {

            try {

                if ( setType ) {

                    specification.addValue( "TYPE", new Value( "TIME" ), false );

                }

                if ( setLength ) {

                    specification.addValue( "LENGTH", new Value( 5 ), false );

                }

                if ( setSubType ) {

                    // TIME stores its SUBTYPE as the number 24, while isValidAttribute compares
                    // SUBTYPE text against "24" and "12".
                    specification.addValue( "SUBTYPE", new Value( 24 ), false );

                }

            }
            catch ( DuplicateValueException ex ) {
            }

            specification.setType( "DATE" );

            return new DateNumberElement( specification );

        }

        // Only TYPE is filled in here; SUBTYPE and LENGTH, if absent, are left to the
        // constructor's defaults, which getValue does not use for YEARROMAN.
        if ( specification.getType().equals( "YYYYROMAN" ) ) {

            try {

                if ( setType ) {

                    specification.addValue( "TYPE", new Value( "YEARROMAN" ), false );

                }

            }
            catch ( DuplicateValueException ex ) {
            }

            specification.setType( "DATE" );

            return new DateNumberElement( specification );

        }

        throw new FormatException( "No Such Date Type" );

    }

    /**
     * Checks one attribute/value pair for a date element. Attribute names are trimmed and
     * upper-cased but values are only upper-cased, so " 24" fails where "24" passes. TYPE accepts
     * six names. SUBTYPE is judged against the TYPE already held by the specification: NAME passes
     * for MONTH and DAY but fails for YEAR and WEEK. Any other attribute falls through to the base
     * class check.
     */
    protected static boolean isValidAttribute( String type,
            String attribute,
            String value,
            AutoNumberSpecification specification ) {

        if ( type == null ) {

            return false;

        }

        if ( attribute == null ) {

            return false;

        }

        if ( value == null ) {

            return false;

        }

        type = type.toUpperCase().trim();
        attribute = attribute.toUpperCase().trim();
        value = value.toUpperCase();

        if ( attribute.equals( "TYPE" ) ) {

            if ( value.equals( "YEAR" ) ) {

                return true;

            }

            if ( value.equals( "YEARROMAN" ) ) {

                return true;

            }

            if ( value.equals( "MONTH" ) ) {

                return true;

            }

            if ( value.equals( "DAY" ) ) {

                return true;

            }

            if ( value.equals( "WEEK" ) ) {

                return true;

            }

            if ( value.equals( "TIME" ) ) {

                return true;

            }

            return false;

        }

        // With no TYPE in the specification, or with a TYPE of YEARROMAN, every SUBTYPE value
        // reaches the false at the end of this block.
        if ( attribute.equals( "SUBTYPE" ) ) {

            if ( specification.hasTYPE() &&
                    specification.getTYPE().equals( "YEAR" ) ) {

                if ( value.equals( "DECIMAL" ) ) {

                    return true;

                }

                return false;

            }

            if ( specification.hasTYPE() &&
                    specification.getTYPE().equals( "MONTH" ) ) {

                if ( value.equals( "DECIMAL" ) ) {

                    return true;

                }

                if ( value.equals( "NAME" ) ) {

                    return true;

                }

                return false;

            }

            if ( specification.hasTYPE() &&
                    specification.getTYPE().equals( "WEEK" ) ) {

                if ( value.equals( "DECIMAL" ) ) {

                    return true;

                }

                return false;

            }

            if ( specification.hasTYPE() &&
                    specification.getTYPE().equals( "TIME" ) ) {

                if ( value.equals( "24" ) ) {

                    return true;

                }

                if ( value.equals( "12" ) ) {

                    return true;

                }

                return false;

            }

            if ( specification.hasTYPE() &&
                    specification.getTYPE().equals( "DAY" ) ) {

                if ( value.equals( "DECIMAL" ) ) {

                    return true;

                }

                if ( value.equals( "NAME" ) ) {

                    return true;

                }

                return false;

            }

            return false;

        }

        return NumberFormatElement.isValidAttribute( type,
                attribute,
                value );

    }

    /**
     * Requires TYPE to be set. The defaults are SUBTYPE 24 and LENGTH 5 for TIME, which fit hh:mm
     * text, and DECIMAL and 2 for every other type.
     */
    protected DateNumberElement( Document specificationDocument )
    throws FormatException {

        super( specificationDocument );

        if ( !specification.hasTYPE() ) {

            throw new FormatException( "No Date Type Set" );

        }

        if ( !specification.hasSUBTYPE() ) {

            if ( specification.getTYPE().equals( "TIME" ) ) {

                specification.setSUBTYPE( "24" );

            }
            else {

                specification.setSUBTYPE( "DECIMAL" );

            }

        }

        if ( !specification.hasLENGTH() ) {

            if ( specification.getTYPE().equals( "TIME" ) ) {

                specification.setLENGTH( 5 );

            }
            else {

                specification.setLENGTH( 2 );

            }

        }

    }

    /**
     * A missing FILL becomes a single space.
     */
    protected void assureValues() {

        if ( !specification.hasFILL() ) {

            specification.setFILL( " " );

        }

    }

    /**
     * Builds the text for the current moment. For the numeric types, the value is reduced modulo
     * lengthValue and then left-padded with zeros to LENGTH digits. A type and subtype pairing
     * that no branch handles returns null.
     */
    public String getValue( Document actualDocument, String delimeter ) {

        DateTime now = new DateTime();

        int value = 0;

        String type = specification.getTYPE();
        String subType = specification.getSUBTYPE();
        int length = specification.getLENGTH();

        // LENGTH 1 to 4 maps onto 10, 100, 1000 and 10000, and any other length keeps 10000. At
        // most four digits therefore survive, and longer lengths only add leading zeros: 2024 with
        // LENGTH 6 gives "002024".
        int lengthValue = 10000;

        if ( length == 1 ) {

            lengthValue = 10;

        }
        else if ( length == 2 ) {

            lengthValue = 100;

        }
        else if ( length == 3 ) {

            lengthValue = 1000;

        }
        else if ( length == 4 ) {

            lengthValue = 10000;

        }

        if ( type.equals( "YEAR" ) ) {

            value = now.get( Calendar.YEAR );

            // Keeps the last LENGTH digits: with LENGTH 2, 2024 % 100 gives 24, and the text is
            // "24".
            value %= lengthValue;

            String timeString = Integer.valueOf( value ).toString();

            while ( timeString.length() < length ) {

                timeString = "0" + timeString;

            }

            return format( timeString, false, delimeter );

        }

        if ( type.equals( "MONTH" ) ) {

            // Calendar.MONTH counts from 0 for January, which both subtypes below rely on.
            value = now.get( Calendar.MONTH );

            if ( subType.equals( "DECIMAL" ) ) {

                value += 0;

                // Adding 12, taking modulo 12 and incrementing turns 0..11 into 1..12. March reads
                // as 2, becomes 14, then 2, then 3, and pads to "03" with LENGTH 2.
                value += 12;

                value %= 12;

                value ++;

                value %= lengthValue;

                String timeString = Integer.valueOf( value ).toString();

                while ( timeString.length() < length ) {

                    timeString = "0" + timeString;

                }

                return format( timeString, false, delimeter );

            }

            if ( subType.equals( "NAME" ) ) {

                String name = null;

                // Month names come from the "Calendar" caption group. LENGTH is not applied here;
                // only format acts on the caption.
                switch ( value ) {

                case 0:
                    name = application.getCaption( "Calendar", "Jan" );
                    break;

                case 1:
                    name = application.getCaption( "Calendar", "Feb" );
                    break;

                case 2:
                    name = application.getCaption( "Calendar", "Mar" );
                    break;

                case 3:
                    name = application.getCaption( "Calendar", "Apr" );
                    break;

                case 4:
                    name = application.getCaption( "Calendar", "May" );
                    break;

                case 5:
                    name = application.getCaption( "Calendar", "Jun" );
                    break;

                case 6:
                    name = application.getCaption( "Calendar", "Jul" );
                    break;

                case 7:
                    name = application.getCaption( "Calendar", "Aug" );
                    break;

                case 8:
                    name = application.getCaption( "Calendar", "Sep" );
                    break;

                case 9:
                    name = application.getCaption( "Calendar", "Oct" );
                    break;

                case 10:
                    name = application.getCaption( "Calendar", "Nov" );
                    break;

                case 11:
                    name = application.getCaption( "Calendar", "Dec" );
                    break;
                }

                return format( name, false, delimeter );

            }

        }

        if ( type.equals( "DAY" ) ) {

            if ( subType.equals( "DECIMAL" ) ) {

                value = now.get( Calendar.DAY_OF_MONTH );

                value %= lengthValue;

                String timeString = Integer.valueOf( value ).toString();

                while ( timeString.length() < length ) {

                    timeString = "0" + timeString;

                }

                return format( timeString, false, delimeter );

            }

            if ( subType.equals( "NAME" ) ) {

                // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, matching the
                // cases below.
                value = now.get( Calendar.DAY_OF_WEEK );

                String name = null;

                switch ( value ) {

                case 1:
                    name = application.getCaption( "Calendar", "Sun" );
                    break;

                case 2:
                    name = application.getCaption( "Calendar", "Mon" );
                    break;

                case 3:
                    name = application.getCaption( "Calendar", "Tue" );
                    break;

                case 4:
                    name = application.getCaption( "Calendar", "Wed" );
                    break;

                case 5:
                    name = application.getCaption( "Calendar", "Thu" );
                    break;

                case 6:
                    name = application.getCaption( "Calendar", "Fri" );
                    break;

                case 7:
                    name = application.getCaption( "Calendar", "Sat" );
                    break;
                }

                return format( name, false, delimeter );

            }

        }

        if ( type.equals( "WEEK" ) ) {

            // Takes the week number that DateTime reports for WEEK_OF_YEAR and trims and pads it
            // the same way as the year.
            value = now.get( Calendar.WEEK_OF_YEAR );

            value %= lengthValue;

            String timeString = Integer.valueOf( value ).toString();

            while ( timeString.length() < length ) {

                timeString = "0" + timeString;

            }

            return format( timeString, false, delimeter );

        }

        if ( type.equals( "TIME" ) ) {

            String timeString = "";

            if ( subType.equals( "24" ) ) {

                value = now.get( Calendar.HOUR_OF_DAY );

                // A single-digit hour gives a two-character "9:", which is padded to "09:". With
                // the minutes padded the same way, 9:05 becomes "09:05", five characters, matching
                // the TIME default LENGTH.
                timeString = Integer.valueOf( value ).toString() + ":";

                if ( timeString.length() == 2 ) {

                    timeString = "0" + timeString;

                }

                value = now.get( Calendar.MINUTE );

                String minuteString = Integer.valueOf( value ).toString();

                if ( minuteString.length() == 1 ) {

                    minuteString = "0" + minuteString;

                }

                timeString += minuteString;

                return format( timeString, false, delimeter );

            }

            if ( subType.equals( "12" ) ) {

                boolean am = true;

                // AM or PM is decided from the 24-hour value, while the displayed hour comes from
                // Calendar.HOUR, whose 0 is shown as 12. So 00:30 gives "12:30" with the AM
                // caption, and 13:07 gives "01:07" with the PM caption.
                value = now.get( Calendar.HOUR_OF_DAY );

                if ( value >= 12 ) {

                    am = false;

                }

                value = now.get( Calendar.HOUR );

                if ( value == 0 ) {

                    value = 12;

                }

                timeString = Integer.valueOf( value ).toString() + ":";

                if ( timeString.length() == 2 ) {

                    timeString = "0" + timeString;

                }

                value = now.get( Calendar.MINUTE );

                String minuteString = Integer.valueOf( value ).toString();

                if ( minuteString.length() == 1 ) {

                    minuteString = "0" + minuteString;

                }

                timeString += minuteString;
                timeString += " ";

                timeString += ( am ?
                                application.getCaption( "Calendar", "AM" ) :
                                application.getCaption( "Calendar", "PM" ) );

                return format( timeString, false, delimeter );

            }

        }

        // The Roman year is returned straight from RomanNumberFormat without going through format,
        // so FILL, LENGTH and the delimiter play no part.
        if ( type.equals( "YEARROMAN" ) ) {

            value = now.get( Calendar.YEAR );

            RomanNumberFormat romanNumberFormat = new RomanNumberFormat();

            return romanNumberFormat.format( value );

        }

        return null;

    }

    /**
     * With on-change reset, a value is valid only if it equals what getValue produces right now,
     * so a stored month "03" stops matching once April begins. Otherwise every value is accepted.
     */
    public boolean isValid( String value, Document actualDocument, String delimeter ) {

        if ( onChangeReset() ) {

            if ( getValue( actualDocument, delimeter ).equals( value ) ) {

                return true;

            }

            return false;

        }

        return true;

    }

    protected boolean isValidAttribute( String attribute, String value ) {

        return isValidAttribute( specification.getDocumentType(), attribute, value,
                                 specification );

    }

    /**
     * Date parts always count as fixed in size and in value, and getLength below takes the size
     * from LENGTH without looking at the document.
     */
    protected boolean isFixedSize() {

        return true;

    }

    protected boolean isFixedValue() {

        return true;

    }

    protected int getLength( Document actualDocument, String delimeter ) {

        return specification.getLENGTH();

    }

    protected boolean allowSaveCurrentNumber() {

        return true;

    }

}
