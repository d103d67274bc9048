package com.cyteto.v20.gui.gui5.json;

import com.cyteto.v20.ajax.json.JSONArray;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.gui.gui5.Gui5Ref;

import java.util.ArrayList;
import java.util.List;

public class JSONGetRequest extends JSONRequest {

    public JSONGetRequest( JSONObject json ) {
        super(json);
    }

    /**
     * Returns a list of all refs in this object
     */
    public Iterable<Gui5Ref> getRefs() throws JSONException {
        // Each top-level key of the JSON object is one ref; its value lists the fields for that
        // ref.
        List<Gui5Ref> refs = new ArrayList<>();
        String[] names = JSONObject.getNames(json);
        for( String ref : names ) {
            refs.add( new Gui5Ref( ref ) );
        }
        return refs;
    }

    /**
     * Returns the array of the refs fields to be rendered
     */
    public JSONArray getFields( Gui5Ref ref ) {
        try {
            // A JSONException from the lookup is rethrown unchecked, so callers need not declare
            // it.
            return json.getJSONArray( ref.toString() );
        } catch( JSONException ex ) {
            throw new RuntimeException( ex );
        }
    }


}
