package com.cyteto.v20.ajax.json;

import org.json.JSONTokener;

/**
 * Parses JSON text into {@link JSONObject}s and {@link JSONArray}s. The members of an object
 * keep the order of the text. Strings, numbers, booleans and null are read by org.json's
 * tokener; null becomes {@link JSONObject#NULL}.
 */
public class JSONParser {


    /**
     * Parses the text of a JSON object; nothing but white space may follow it.
     */
    public static JSONObject parse( String text ) throws JSONException {
        Object value = parseValue( text );
        if ( !( value instanceof JSONObject ) ) {
            throw new JSONException( "A JSON object text must begin with '{'" );
        }
        return (JSONObject) value;
    }


    /**
     * Parses the text of a JSON array; nothing but white space may follow it.
     */
    static JSONArray parseArray( String text ) throws JSONException {
        Object value = parseValue( text );
        if ( !( value instanceof JSONArray ) ) {
            throw new JSONException( "A JSON array text must begin with '['" );
        }
        return (JSONArray) value;
    }


    private static Object parseValue( String text ) throws JSONException {
        if ( text == null ) {
            throw new JSONException( "No JSON text" );
        }
        JSONTokener tokener = new JSONTokener( text );
        try {
            Object value = read( tokener );
            if ( tokener.nextClean() != 0 ) {
                throw tokener.syntaxError( "Unexpected text after the JSON value" );
            }
            return value;
        } catch ( org.json.JSONException ex ) {
            throw new JSONException( ex.getMessage(), ex );
        }
    }


    private static Object read( JSONTokener tokener ) throws JSONException {
        char c = tokener.nextClean();
        if ( c == '{' ) {
            return readObject( tokener );
        }
        if ( c == '[' ) {
            return readArray( tokener );
        }
        tokener.back();
        return tokener.nextValue();
    }


    // the opening brace has been read
    private static JSONObject readObject( JSONTokener tokener ) throws JSONException {
        JSONObject object = new JSONObject();
        if ( tokener.nextClean() == '}' ) {
            return object;
        }
        tokener.back();
        while ( true ) {
            char c = tokener.nextClean();
            if ( c != '"' && c != '\'' ) {
                throw tokener.syntaxError( "Expected a quoted key" );
            }
            String key = tokener.nextString( c );
            if ( tokener.nextClean() != ':' ) {
                throw tokener.syntaxError( "Expected a ':' after a key" );
            }
            object.put( key, read( tokener ) );
            c = tokener.nextClean();
            if ( c == '}' ) {
                return object;
            }
            if ( c != ',' ) {
                throw tokener.syntaxError( "Expected a ',' or '}'" );
            }
        }
    }


    // the opening bracket has been read
    private static JSONArray readArray( JSONTokener tokener ) throws JSONException {
        JSONArray array = new JSONArray();
        if ( tokener.nextClean() == ']' ) {
            return array;
        }
        tokener.back();
        while ( true ) {
            array.put( read( tokener ) );
            char c = tokener.nextClean();
            if ( c == ']' ) {
                return array;
            }
            if ( c != ',' ) {
                throw tokener.syntaxError( "Expected a ',' or ']'" );
            }
        }
    }


}
