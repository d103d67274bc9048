package com.cyteto.v20.gui.gui5.json;

import com.cyteto.v20.ajax.json.JSONArray;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.document.util.UnsupportedValueTypeException;
import com.cyteto.v20.gui.gui5.action.ActionString;

import java.util.ArrayList;
import java.util.List;

/**
 * Toggles the favorite state of the actions under "actions". Each entry is an action string, or
 * an object with "ref", "name", "action" and "Params" like an action request.
 */
public class JSONFavoriteRequest extends JSONRequest {

    public JSONFavoriteRequest( JSONObject json ) {
        super( json );
    }


    public Iterable<ActionString> getActions() throws JSONException, UnsupportedValueTypeException {
        List<ActionString> actions = new ArrayList<>();
        Object entries = get( "actions" );
        if ( entries instanceof JSONArray ) {
            JSONArray array = (JSONArray) entries;
            for ( int i = 0; i < array.length(); i++ ) {
                Object entry = array.get( i );
                if ( entry instanceof JSONObject ) {
                    actions.add( new JSONActionRequest( (JSONObject) entry ).createActionString() );
                } else {
                    actions.add( ActionString.parse( entry.toString() ) );
                }
            }
        } else if ( entries != null ) {
            actions.add( ActionString.parse( entries.toString() ) );
        }
        return actions;
    }

}
