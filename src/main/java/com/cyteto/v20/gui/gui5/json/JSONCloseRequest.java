/*
 * Turns the "refs" array of a close request into Gui5Ref objects, one per string, in array order.
 */
package com.cyteto.v20.gui.gui5.json;

import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.gui.gui5.Gui5Ref;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks to close the views whose refs are listed under "refs".
 */
public class JSONCloseRequest extends JSONRequest {

    public JSONCloseRequest( JSONObject json ) {
        super( json );
    }


    public Iterable<Gui5Ref> getAllRefs() throws JSONException {
        List<Gui5Ref> refs = new ArrayList<>();
        // A missing or json-null "refs" key yields an empty list here, since getStrings checks
        // both cases, so no ref is returned.
        for ( String ref : getStrings( "refs" ) ) {
            refs.add( new Gui5Ref( ref ) );
        }
        return refs;
    }

}
