package com.cyteto.v20.ajax.json;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A JSON object: named values that keep the order in which their names were first put. Values
 * are strings, numbers, booleans, {@link JSONObject}s, {@link JSONArray}s or {@link #NULL};
 * other objects are written as JSON arrays (collections and arrays), as their own JSON text
 * ({@link JSONString}) or as the string of their toString().
 */
public class JSONObject extends JSONEntity {


    /**
     * JSON null. It equals null and itself (the value org.json uses for it).
     */
    public static final Object NULL = org.json.JSONObject.NULL;


    private final Map<String, Object> map = new LinkedHashMap<String, Object>();


    public JSONObject() {
    }


    /**
     * Parses the JSON text of an object.
     */
    public JSONObject( String text ) throws JSONException {
        map.putAll( JSONParser.parse( text ).map );
    }


    /**
     * The names of the object, in their order, or null if it has none.
     */
    public static String[] getNames( JSONObject object ) {
        if ( object.map.isEmpty() ) {
            return null;
        }
        return object.map.keySet().toArray( new String[0] );
    }


    /**
     * The names of this object as an array of strings, or null if it has none.
     */
    public JSONArray names() {
        if ( map.isEmpty() ) {
            return null;
        }
        JSONArray names = new JSONArray();
        for ( String name : map.keySet() ) {
            names.put( name );
        }
        return names;
    }


    public int length() {
        return map.size();
    }


    public boolean has( String key ) {
        return map.containsKey( key );
    }


    /**
     * True if the key is missing or its value is {@link #NULL}.
     */
    public boolean isNull( String key ) {
        return NULL.equals( map.get( key ) );
    }


    /**
     * @throws JSONException if the key is missing
     */
    public Object get( String key ) throws JSONException {
        Object value = map.get( key );
        if ( value == null ) {
            throw new JSONException( name( key ) + " not found." );
        }
        return value;
    }


    /**
     * The string of the key; a number or boolean gives its JSON text.
     *
     * @throws JSONException if the key is missing or its value is null, an object or an array
     */
    public String getString( String key ) throws JSONException {
        return toString( get( key ), name( key ) );
    }


    /**
     * The boolean of the key; the strings "true" and "false" count in any letter case.
     *
     * @throws JSONException if the key is missing or its value is no boolean
     */
    public boolean getBoolean( String key ) throws JSONException {
        Object value = get( key );
        if ( value instanceof Boolean ) {
            return ( (Boolean) value ).booleanValue();
        }
        if ( "true".equalsIgnoreCase( String.valueOf( value ) ) ) {
            return true;
        }
        if ( "false".equalsIgnoreCase( String.valueOf( value ) ) ) {
            return false;
        }
        throw new JSONException( name( key ) + " is not a Boolean." );
    }


    /**
     * @throws JSONException if the key is missing or its value is no array
     */
    public JSONArray getJSONArray( String key ) throws JSONException {
        Object value = get( key );
        if ( value instanceof JSONArray ) {
            return (JSONArray) value;
        }
        throw new JSONException( name( key ) + " is not a JSONArray." );
    }


    /**
     * @throws JSONException if the key is missing or its value is no object
     */
    public JSONObject getJSONObject( String key ) throws JSONException {
        Object value = get( key );
        if ( value instanceof JSONObject ) {
            return (JSONObject) value;
        }
        throw new JSONException( name( key ) + " is not a JSONObject." );
    }


    /**
     * Like {@link #getString(String)}, but gives "" where that throws.
     */
    public String optString( String key ) {
        try {
            return getString( key );
        } catch ( JSONException ex ) {
            return "";
        }
    }


    /**
     * Sets the value of the key; a key that is already present keeps its position. A null value
     * removes the key.
     *
     * @throws JSONException if the key is null or the value a number that is not finite
     */
    public JSONObject put( String key, Object value ) throws JSONException {
        if ( key == null ) {
            throw new JSONException( "Null key." );
        }
        if ( value == null ) {
            map.remove( key );
            return this;
        }
        if ( ( value instanceof Double && !Double.isFinite( (Double) value ) )
                || ( value instanceof Float && !Float.isFinite( (Float) value ) ) ) {
            throw new JSONException( "JSON does not allow non-finite numbers." );
        }
        map.put( key, value );
        return this;
    }


    @Override
    void write( StringBuilder out, int indentFactor, int indent ) {
        out.append( '{' );
        boolean first = true;
        for ( Map.Entry<String, Object> entry : map.entrySet() ) {
            if ( !first ) {
                out.append( ',' );
            }
            first = false;
            newLine( out, indentFactor, indent + indentFactor );
            out.append( org.json.JSONObject.quote( entry.getKey() ) );
            out.append( indentFactor > 0 ? ": " : ":" );
            writeValue( out, entry.getValue(), indentFactor, indent + indentFactor );
        }
        if ( !first ) {
            newLine( out, indentFactor, indent );
        }
        out.append( '}' );
    }


    private static String name( String key ) {
        return "JSONObject[" + org.json.JSONObject.quote( key ) + "]";
    }


    /**
     * A string as it is, a number or boolean as its JSON text; anything else throws.
     *
     * @param name names the value in the message of the exception
     */
    static String toString( Object value, String name ) throws JSONException {
        if ( value instanceof String ) {
            return (String) value;
        }
        if ( value instanceof Number || value instanceof Boolean ) {
            StringBuilder out = new StringBuilder();
            writeValue( out, value, 0, 0 );
            return out.toString();
        }
        throw new JSONException( name + " is not a string." );
    }


}
