package com.cyteto.v20.gui.gui5.json;

import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.ajax.json.JSONObject;

/**
 * Asks for the translations of captions ("captions", each "Category|Caption" or a caption of the
 * category Document) and the captions of document links ("links").
 */
public class JSONCaptionsRequest extends JSONRequest {

    public JSONCaptionsRequest( JSONObject json ) {
        super( json );
    }


    public Iterable<String> getCaptions() throws JSONException {
        return getStrings( "captions" );
    }


    public Iterable<String> getLinks() throws JSONException {
        return getStrings( "links" );
    }

}
