package com.cyteto.v20.ajax.json;

import java.util.ArrayList;
import java.util.List;

/**
 * A JSON array: an ordered list of values of the kinds that {@link JSONObject} holds. A null
 * element is written as JSON null.
 */
public class JSONArray extends JSONEntity {


    private final List<Object> list = new ArrayList<Object>();


    public JSONArray() {
    }


    /**
     * Parses the JSON text of an array.
     */
    public JSONArray( String text ) throws JSONException {
        list.addAll( JSONParser.parseArray( text ).list );
    }


    public int length() {
        return list.size();
    }


    /**
     * @throws JSONException if the index is out of range or the element is null
     */
    public Object get( int index ) throws JSONException {
        Object value = index >= 0 && index < list.size() ? list.get( index ) : null;
        if ( value == null ) {
            throw new JSONException( "JSONArray[" + index + "] not found." );
        }
        return value;
    }


    /**
     * The string at the index; a number or boolean gives its JSON text.
     *
     * @throws JSONException if there is no such element or it is null, an object or an array
     */
    public String getString( int index ) throws JSONException {
        return JSONObject.toString( get( index ), "JSONArray[" + index + "]" );
    }


    /**
     * @throws JSONException if there is no such element or it is no object
     */
    public JSONObject getJSONObject( int index ) throws JSONException {
        Object value = get( index );
        if ( value instanceof JSONObject ) {
            return (JSONObject) value;
        }
        throw new JSONException( "JSONArray[" + index + "] is not a JSONObject." );
    }


    /**
     * Appends the value.
     */
    public JSONArray put( Object value ) {
        list.add( value );
        return this;
    }


    /**
     * Sets the value at the index; beyond the end the array is first filled up with nulls.
     *
     * @throws JSONException if the index is negative
     */
    public JSONArray put( int index, Object value ) throws JSONException {
        if ( index < 0 ) {
            throw new JSONException( "JSONArray[" + index + "] not found." );
        }
        while ( list.size() <= index ) {
            list.add( null );
        }
        list.set( index, value );
        return this;
    }


    @Override
    void write( StringBuilder out, int indentFactor, int indent ) {
        writeArray( out, list.toArray(), indentFactor, indent );
    }


}
