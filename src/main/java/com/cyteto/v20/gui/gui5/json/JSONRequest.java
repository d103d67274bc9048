package com.cyteto.v20.gui.gui5.json;

import com.cyteto.v20.ajax.json.JSONArray;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.util.UnsupportedValueTypeException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A request of the gui5 client, sent as one json object.
 */
public class JSONRequest {

    protected JSONObject json;


    public JSONRequest( JSONObject json ) {
        this.json = json;
    }


    /**
     * Returns the string of the key, or null when the key is missing or null.
     */
    public String getString( String key ) throws JSONException {
        if ( !json.has( key ) || json.isNull( key ) ) {
            return null;
        }
        return json.getString( key );
    }


    /**
     * Returns the raw json value of the key, or null when the key is missing.
     */
    public Object get( String key ) throws JSONException {
        if ( !json.has( key ) ) {
            return null;
        }
        return json.get( key );
    }


    /**
     * Returns the strings of the array under the key; a missing key gives an empty list.
     */
    protected List<String> getStrings( String key ) throws JSONException {
        List<String> result = new ArrayList<>();
        if ( json.has( key ) && !json.isNull( key ) ) {
            JSONArray array = json.getJSONArray( key );
            for ( int i = 0; i < array.length(); i++ ) {
                result.add( array.getString( i ) );
            }
        }
        return result;
    }


    /**
     * Converts the members of a json object to values by name.
     */
    protected static Map<String,Value> toValues( JSONObject object ) throws JSONException, UnsupportedValueTypeException {
        Map<String,Value> result = new LinkedHashMap<>();
        if ( object != null ) {
            String[] names = JSONObject.getNames( object );
            if ( names != null ) {
                for ( String name : names ) {
                    result.put( name, toValue( object.get( name ) ) );
                }
            }
        }
        return result;
    }


    /**
     * Converts a json value to a document value: arrays become collections, json null an empty value.
     */
    protected static Value toValue( Object object ) throws JSONException, UnsupportedValueTypeException {
        if ( object == null || JSONObject.NULL.equals( object ) ) {
            return new Value( (byte) 0 );
        }
        if ( object instanceof String ) {
            return new Value( (String) object );
        }
        if ( object instanceof Boolean ) {
            return new Value( ((Boolean) object).booleanValue() );
        }
        if ( object instanceof Integer || object instanceof Short || object instanceof Byte ) {
            return new Value( ((Number) object).intValue() );
        }
        if ( object instanceof Long ) {
            return new Value( ((Long) object).longValue() );
        }
        if ( object instanceof Number ) {
            return new Value( ((Number) object).doubleValue() );
        }
        if ( object instanceof JSONArray ) {
            JSONArray array = (JSONArray) object;
            ValueList list = new ValueList();
            for ( int i = 0; i < array.length(); i++ ) {
                list.add( toValue( array.get( i ) ) );
            }
            return new Value( list );
        }
        throw new UnsupportedValueTypeException( "Unsupported json value: " + object.getClass().getName() );
    }

}
