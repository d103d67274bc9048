/*
 * BeanUtils converter that ignores the requested target type: null passes as null, an existing
 * List is returned as is, and a JSONArray is copied element by element into a new ArrayList.
 */
package com.cyteto.v20.bean.converter;

import com.cyteto.v20.ajax.json.JSONArray;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.ajax.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.beanutils.Converter;

/**
 * Converts a JSON array to a List. With keepTypes false each element becomes its string form
 * (JSON null stays null), otherwise elements keep their JSON types.
 */
public class JsonArrayConverter implements Converter {

    private boolean keepTypes;

    public JsonArrayConverter( boolean keepTypes ) {
        this.keepTypes = keepTypes;
    }

    @Override
    @SuppressWarnings( "unchecked" )
    public <T> T convert( Class<T> type, Object value ) {
        if( value == null ) {
            return null;
        }
        if( value instanceof List ) {
            return (T) value;
        }
        // Any other input, such as a single string, fails with a ConversionException instead of
        // being wrapped in a list.
        if( !( value instanceof JSONArray ) ) {
            throw new ConversionException( "Cannot convert " + value.getClass().getName() + " to a list" );
        }
        JSONArray array = (JSONArray) value;
        List<Object> list = new ArrayList<Object>();
        try {
            for( int i = 0; i < array.length(); i++ ) {
                Object element = array.get( i );
                // JSON null maps to Java null in both modes; for example [1, null, "a"] becomes
                // ["1", null, "a"] without keepTypes.
                if( JSONObject.NULL.equals( element ) ) {
                    element = null;
                } else if( !keepTypes ) {
                    element = element.toString();
                }
                list.add( element );
            }
        } catch( JSONException ex ) {
            // Wraps a JSONException from reading an element, so callers only see
            // ConversionException.
            throw new ConversionException( ex );
        }
        return (T) list;
    }

}
