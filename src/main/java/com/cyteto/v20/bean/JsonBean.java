package com.cyteto.v20.bean;

import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.ajax.json.JSONObject;

import org.apache.commons.beanutils.DynaClass;
import org.apache.commons.beanutils.LazyDynaBean;

/**
 * DynaBean holding the members of a JSON object: JSON null becomes null, nested objects become
 * JsonBeans, arrays stay JSONArrays (see {@link com.cyteto.v20.bean.converter.JsonArrayConverter}).
 * Without a DynaClass the properties are those of the object.
 */
public class JsonBean extends LazyDynaBean {

    private static final long serialVersionUID = 1L;

    public JsonBean( JSONObject json, DynaClass dynaClass ) {
        super( dynaClass == null ? "json" : dynaClass.getName() );
        try {
            String[] names = JSONObject.getNames( json );
            if( names == null ) {
                return;
            }
            for( String name : names ) {
                if( dynaClass != null && dynaClass.getDynaProperty( name ) == null ) {
                    continue;
                }
                Object value = json.get( name );
                if( JSONObject.NULL.equals( value ) ) {
                    value = null;
                } else if( value instanceof JSONObject ) {
                    value = new JsonBean( (JSONObject) value, null );
                }
                set( name, value );
            }
        } catch( JSONException ex ) {
            throw new RuntimeException( ex );
        }
    }

}
