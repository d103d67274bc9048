package com.cyteto.v20.ajax.json;

import java.lang.reflect.Array;
import java.util.Collection;

/**
 * A JSON object or array. Its text form (toString) is its compact JSON text; toString(int)
 * gives it indented.
 */
public abstract class JSONEntity {


    /**
     * The JSON text, with each member or element on its own line, indented by the given number
     * of spaces per level.
     */
    public String toString( int indentFactor ) throws JSONException {
        StringBuilder out = new StringBuilder();
        write( out, indentFactor, 0 );
        return out.toString();
    }


    /**
     * Appends the members or elements of this entity; an indent factor of 0 writes compactly.
     */
    abstract void write( StringBuilder out, int indentFactor, int indent );


    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        write( out, 0, 0 );
        return out.toString();
    }


    /**
     * Appends the JSON text of a value: null and {@link JSONObject#NULL} as null, numbers and
     * booleans as literals, collections and arrays as JSON arrays, a {@link JSONString} as its
     * own text and anything else as the quoted string of its toString().
     */
    static void writeValue( StringBuilder out, Object value, int indentFactor, int indent ) {
        if ( value == null || JSONObject.NULL.equals( value ) ) {
            out.append( "null" );
        } else if ( value instanceof JSONEntity ) {
            ( (JSONEntity) value ).write( out, indentFactor, indent );
        } else if ( value instanceof JSONString ) {
            JSONString jsonString = (JSONString) value;
            out.append( indentFactor > 0 ? jsonString.toString( indentFactor ) : jsonString.toJSONString() );
        } else if ( value instanceof Number ) {
            out.append( org.json.JSONObject.numberToString( (Number) value ) );
        } else if ( value instanceof Boolean ) {
            out.append( value.toString() );
        } else if ( value instanceof Collection ) {
            writeArray( out, ( (Collection<?>) value ).toArray(), indentFactor, indent );
        } else if ( value.getClass().isArray() ) {
            Object[] elements = new Object[Array.getLength( value )];
            for ( int i = 0; i < elements.length; i++ ) {
                elements[i] = Array.get( value, i );
            }
            writeArray( out, elements, indentFactor, indent );
        } else {
            out.append( org.json.JSONObject.quote( value.toString() ) );
        }
    }


    static void writeArray( StringBuilder out, Object[] elements, int indentFactor, int indent ) {
        out.append( '[' );
        for ( int i = 0; i < elements.length; i++ ) {
            if ( i > 0 ) {
                out.append( ',' );
            }
            newLine( out, indentFactor, indent + indentFactor );
            writeValue( out, elements[i], indentFactor, indent + indentFactor );
        }
        if ( elements.length > 0 ) {
            newLine( out, indentFactor, indent );
        }
        out.append( ']' );
    }


    /**
     * Starts a new line indented by the given number of spaces; does nothing when writing
     * compactly.
     */
    static void newLine( StringBuilder out, int indentFactor, int indent ) {
        if ( indentFactor > 0 ) {
            out.append( '\n' );
            for ( int i = 0; i < indent; i++ ) {
                out.append( ' ' );
            }
        }
    }


}
