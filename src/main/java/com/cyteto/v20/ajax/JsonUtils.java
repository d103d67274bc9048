package com.cyteto.v20.ajax;

import com.cyteto.v20.J;
import com.cyteto.v20.ajax.json.JSONArray;
import com.cyteto.v20.ajax.json.JSONEntity;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.locale.Language;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.pojo.Pojos;
import com.cyteto.v20.util.CollectionUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 *
 * this class provides function for usage in combination
 * with ajax and json
 */
public class JsonUtils {


    // Warning flag
    private final static String WARNING = "1";
    // Error flag
    private final static String ERROR = "2";


    /**
     * format value object to native javascript value
     * @param value the value object
     * @return the corresponding native java script value
     */
    public static Object jsonValue( Value value ) {
        // A null value, and any conversion that yields null, both come out as "", so callers
        // cannot tell a null from an empty string.
        Object jsonValue = null;

        if ( !value.isNull() ) {
            byte type = value.getType();
            if ( type == 0 ) {
                jsonValue = value.stringValue();
            } else if ( type == 1 ) {
                jsonValue = value.intValue();
            } else if ( type == 2 ) {
                jsonValue = value.doubleValue();
            } else if ( type == 3 ) {
                jsonValue = value.booleanValue();
            } else if ( type == 4 ) {
                // Dates, date-times and times are sent as milliseconds since the epoch via
                // Date.getTime.
                jsonValue = value.dateValue().getTime();
            } else if ( type == 5 ) {
                jsonValue = value.dateTimeValue().getTime();
            } else if ( type == 6 ) {
                jsonValue = value.timeValue().getTime();
            } else if ( type == 7 ) {
                jsonValue = jsonCollection( value.collectionValue() );
            } else if ( type == 8 ) {
                // String concatenation turns a null link into the text "null", not "".
                jsonValue = "" + value.documentLinkValue();
            } else {
                // The type check happens only for non-null values; a null value of an unknown type
                // still returns "".
                throw new RuntimeException( "Invalid value type: '" + type + "'" );
            }
        }

        if ( jsonValue == null ) {
            return "";
        }

        return jsonValue;
    }


    /**
     * Each element goes through jsonValue, so null elements become "". The list itself must not be
     * null. Element order is kept.
     */
    public static Collection<Object> jsonCollection( ValueList list ) {
        List<Object> jsonCollection = new ArrayList<Object>();

        for ( Value value : list ) {
            jsonCollection.add( jsonValue( value ) );
        }

        return jsonCollection;
    }


    /**
     * formats valueString into corresponding value object and add all changes
     * to the document
     * @param valueStr the string with the value
     * @param fieldName the field name
     * @param document the document object to write the value to
     */
    public static void setValue( String valueStr, String fieldName, Document document,
            SimpleDateFormat dateTimeFormatter, SimpleDateFormat dateFormatter )
            throws MalformedDocumentLinkException, ParseException, JSONException {
        // Nothing happens unless J.notNull( valueStr ) holds and the field exists and is enabled,
        // so input for missing or disabled fields is ignored.
        if ( J.notNull( valueStr ) && document.has( fieldName ) && document.isEnabled( fieldName ) ) {
            // Only the type of the current value matters; it is replaced by a new value of the
            // same type parsed from valueStr.
            Value value = document.getValue( fieldName );
            switch ( value.getType() ) {
            case 0:
                value = new Value( valueStr );
                break;
            case 1:
                // Integer.valueOf throws an unchecked NumberFormatException for input such as
                // "1.5", not the declared ParseException.
                value = new Value( Integer.valueOf( valueStr ).intValue() );
                break;
            case 2:
                // The input is parsed as a float, so "0.1" is stored as 0.1f, which widens to
                // 0.10000000149011612.
                value = new Value( Float.valueOf( valueStr ).floatValue() );
                break;
            case 3:
                // Boolean.valueOf gives true only for "true" in any letter case; any other text
                // becomes false.
                value = new Value( Boolean.valueOf( valueStr ).booleanValue() );
                break;
            case 5:
                // SimpleDateFormat.parse(String) reads from the start of the text and may ignore
                // trailing characters. The caller's formatters must not be shared across threads
                // while this runs.
                value = new Value( dateTimeFormatter.parse( valueStr ) );
                break;
            case 4:
                value = new Value( dateFormatter.parse( valueStr ) );
                break;
            case 8:
                value = new Value( new DocumentLink( valueStr ) );
                break;
            case 7:
                // If the document has the property AllowedDocumentType, entries become document
                // links; otherwise they stay plain strings.
                Value allowedDocumentType = document.getProperty( "AllowedDocumentType" );
                if ( allowedDocumentType == null || allowedDocumentType.isNull() ) {
                    value = valueList( new JSONArray( valueStr ), false );
                } else {
                    value = valueList( new JSONArray( valueStr ), true );
                }
                break;
            default:
                // Types without a case here, including 6, end in a RuntimeException and leave the
                // document unchanged.
                throw new RuntimeException( "Invalid value type: '" + value.getType() + "'" );
            }
            document.setValue( fieldName, value );
        }
    }


    /**
     * Expects an array of objects that each carry an "id" string; any other shape throws
     * JSONException. An empty array gives an empty list, and order is kept.
     */
    public static Value valueList( JSONArray jArray, boolean documentLink ) throws MalformedDocumentLinkException, JSONException {
        ValueList list = new ValueList();
        for ( int i = 0; i < jArray.length(); i++ ) {
            String value = jArray.getJSONObject( i ).getString( "id" );
            if ( documentLink ) {
                list.add( new DocumentLink( value ) );
            } else {
                list.add( value );
            }
        }
        return new Value( list );
    }


    /**
     * create an JSONArray object containing all warnings and errors in the document.
     * Each JSONObject contains a field "type", which contains a string
     * specifying the kind of the message: "1" means that
     * this is a warning and "2" an error. The field "color" contains the
     * matching hexadecimal color string. The field "text" contains a string
     * which explains the warning or error.
     * @param document the document
     * @return the JSONArray object
     */
    public static JSONArray getValidity( Document document, boolean create ) throws JSONException {
        // Produces one entry per invalid field. Entries whose validity is neither 1 nor 2 get only
        // "text", with no "type" or "color".
        Application application = document.getApplication();
        VisualConfig visual = application.getComponentOfType( VisualConfig.class );
        DocumentValidity validity = document.getValidity( create );
        JSONArray jErrors = new JSONArray();


        for ( Iterator<String> iterator = validity.invalidFields(); iterator.hasNext(); ) {
            JSONObject jError = new JSONObject();
            String fieldname = iterator.next();
            if ( validity.getValidity( fieldname ) == 1 ) {
                jError.put( "type", WARNING );
                // The color is "#" followed by the hex form of the configured warning or error
                // color.
                jError.put( "color", "#" + Value.toHex( visual.getWarningColor() ) );
            } else if ( validity.getValidity( fieldname ) == 2 ) {
                jError.put( "type", ERROR );
                jError.put( "color", "#" + Value.toHex( visual.getErrorColor() ) );
            }
            // Text is the localized field name, ": ", then the comment in the application's
            // language, for example "Title: must not be empty".
            jError.put( "text", Loc.name( fieldname ).toString( application ) + ": " + validity.getComment( fieldname, new Language( application.getLanguage() ) ) );
            jErrors.put( jError );
        }

        return jErrors;
    }


    /**
     * Static method, calling "put" on JSONObject and wrapping exception.
     * @param json      the json to set
     * @param field     the key
     * @param value     the value
     */
    public static void set( JSONObject json, String field, String value ) {
        // Each set overload wraps the checked JSONException in a RuntimeException so callers need
        // no throws clause.
        try {
            json.put( field, value );
        } catch ( JSONException ex ) {
            throw new RuntimeException( ex );
        }
    }


    /**
     * Static method, calling "put" on JSONObject and wrapping exception.
     * @param json      the json to set
     * @param field     the key
     * @param value     the value
     */
    public static void set( JSONObject json, String field, Object value ) {
        try {
            json.put( field, value );
        } catch ( JSONException ex ) {
            throw new RuntimeException( ex );
        }
    }


    /**
     * Static method, calling "put" on JSONObject and wrapping exception.
     * @param json      the json to set
     * @param field     the key
     * @param value     the value
     */
    public static void set( JSONObject json, String field, boolean value ) {
        try {
            json.put( field, value );
        } catch ( JSONException ex ) {
            throw new RuntimeException( ex );
        }
    }


    /**
     * Static method, calling "put" on JSONObject and wrapping exception.
     * @param json      the json to set
     * @param field     the key
     * @param value     the value
     */
    public static void set( JSONObject json, String field, JSONObject value ) {
        try {
            json.put( field, value );
        } catch ( JSONException ex ) {
            throw new RuntimeException( ex );
        }
    }


    /**
     * Static method, calling "put" on JSONObject and wrapping exception.
     * @param json      the json to set
     * @param field     the key
     * @param value     the value
     */
    public static void set( JSONObject json, String field, JSONArray value ) {
        try {
            json.put( field, value );
        } catch ( JSONException ex ) {
            throw new RuntimeException( ex );
        }
    }


    /**
     * Static method, calling "getString" on JSONObject and wrapping exception.
     * @param json      the json to get from
     * @param field     the key
     * @return the value stored for the given field
     */
    public static String getString( JSONObject json, String field ) {
        // A missing key yields null instead of an exception. A key that is present but fails to
        // convert throws a RuntimeException.
        if ( json.has( field ) ) {
            try {
                return json.getString( field );
            } catch ( JSONException ex ) {
                throw new RuntimeException( ex );
            }
        }
        return null;
    }


    /**
     * Converts JSONArray of strings to array of string.
     */
    public static String[] toStringArray( JSONArray jsonArray ) throws JSONException {
        // A null array gives an empty result rather than null, as in toStringList. Both keep the
        // element order.
        if ( jsonArray == null ) {
            return new String[0];
        }

        String[] result = new String[jsonArray.length()];
        for ( int i = 0; i < result.length; i++ ) {
            result[i] = jsonArray.getString( i );
        }

        return result;
    }


    /**
     * Converts JSONArray of strings to list of strings.
     */
    public static List<String> toStringList( JSONArray jsonArray ) throws JSONException {
        List<String> result = new ArrayList<String>();

        if ( jsonArray != null ) {
            for ( int i = 0; i < jsonArray.length(); i++ ) {
                result.add( jsonArray.getString( i ) );
            }
        }

        return result;
    }


    /**
     * Compares two JSON objects, returns true if a and b are basically equal
     * (but not identical!), i.e. if they have the same keys and the values of
     * these keys are equal, including recursive objects and arrays).
     *
     * @param o1    Object 1
     * @param o2    Object 2
     * @return      true if both objects are equal.
     */
    public static boolean areEqual( JSONObject o1, JSONObject o2 ) throws JSONException {
        // The key collections are compared via CollectionUtils.isEqualCollection before any value
        // is read.
        List<String> fieldNames1 = Arrays.asList( JSONObject.getNames( o1 ) );
        List<String> fieldNames2 = Arrays.asList( JSONObject.getNames( o2 ) );
        if ( !CollectionUtils.isEqualCollection( fieldNames1, fieldNames2 ) ) {
            return false;
        }
        for ( String fieldName : fieldNames1 ) {
            Object v1 = o1.get( fieldName );
            Object v2 = o2.get( fieldName );
            if ( !areEqual( v1, v2 ) ) {
                return false;
            }
        }
        return true;
    }


    /**
     * Arrays must match in length and element by element at the same index; order matters.
     */
    public static boolean areEqual( JSONArray o1, JSONArray o2 ) throws JSONException {

        if ( o1.length() != o2.length() ) {
            return false;
        }

        for ( int i = 0; i < o1.length(); i++ ) {
            Object entry1 = o1.get( i );
            Object entry2 = o2.get( i );
            if ( !areEqual( entry1, entry2 ) ) {
                return false;
            }
        }

        return true;
    }


    /**
     * Objects and arrays recurse. Other values use v1.equals, so a null v1 throws
     * NullPointerException, and Integer 1 and Long 1 count as different.
     */
    public static boolean areEqual( Object v1, Object v2 ) throws JSONException {
        if ( v1 instanceof JSONObject ) {
            if ( !( v2 instanceof JSONObject ) ) {
                return false;
            }
            if ( !areEqual( ( JSONObject ) v1, ( JSONObject ) v2 ) ) {
                return false;
            }
        } else if ( v1 instanceof JSONArray ) {
            if ( !( v2 instanceof JSONArray ) ) {
                return false;
            }
            if ( !areEqual( ( JSONArray ) v1, ( JSONArray ) v2 ) ) {
                return false;
            }
        } else if ( !v1.equals( v2 ) ) {
            return false;
        }
        return true;
    }


    /**
     * Check whether the given Object is a basic type
     * (String, number, boolean or date value).
     *
     * @param pojo  object to be checked
     * @return      true if this is a basic type & for instance not a collection or
     * a POJO.
     */
    public static boolean isBasicType( Object pojo ) {
        // null is treated as a basic type.
        if ( pojo == null ) {
            return true;
        }
        return pojo instanceof String
            || pojo instanceof Number
            || pojo instanceof Boolean
            || pojo instanceof Date
            || pojo.getClass().isPrimitive();
    }


    /**
     * Creates a JSON entity by decomposing the properties of an object (POJO).
     *
     * @param pojo      the POJO
     * @return          a JSON entity containing the decomposed POJO.
     */
    public static JSONEntity createJson( Object pojo ) {
        return Pojos.createJson( pojo );
    }


    /**
     * Creates a JSON entity by decomposing all POJOs in a list of POJOs.
     */
    public static JSONEntity createJson( Iterable<?> pojos ) {
        return Pojos.createJson( pojos );
    }


    /**
     * A null array gives false. A JSONException on one element is logged and the scan continues
     * with the next element.
     */
    public static boolean contains( JSONArray array, String actionString ) {
        if ( array == null ) {
            return false;
        }
        for ( int i = 0; i < array.length(); i++ ) {
            try {
                if ( !J.equal( array.get( i ), actionString ) ) {
                    continue;
                }
                return true;
            } catch ( JSONException ex ) {
                BsmLogger.log( ex );
            }
        }
        return false;
    }


}
