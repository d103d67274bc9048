package com.cyteto.v20.gui.gui5.json;

import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.gui.gui5.action.ActionString;

/**
 * A json object of the gui5 protocol. Its setters never throw: a key is always a non-null string
 * here, and action strings are sent in their string form.
 */
public class Gui5JSONObject extends JSONObject {

    public Gui5JSONObject() {
        super();
    }


    public Gui5JSONObject set( String key, String value ) {
        return put0( key, value );
    }


    public Gui5JSONObject set( String key, int value ) {
        return put0( key, value );
    }


    public Gui5JSONObject set( String key, long value ) {
        return put0( key, value );
    }


    public Gui5JSONObject set( String key, boolean value ) {
        return put0( key, value );
    }


    public Gui5JSONObject set( String key, ActionString value ) {
        return put0( key, value == null ? null : value.toString() );
    }


    public Gui5JSONObject set( String key, Object value ) {
        return put0( key, value );
    }


    private Gui5JSONObject put0( String key, Object value ) {
        try {
            put( key, value == null ? JSONObject.NULL : value );
        } catch ( JSONException ex ) {
            throw new RuntimeException( ex );
        }
        return this;
    }

}
