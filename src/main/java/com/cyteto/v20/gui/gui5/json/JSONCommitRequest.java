/*
 * Reads a commit request whose "values" and "selections" members each map a ref string to an
 * object of field names and json values. getRefs gathers the refs of both maps, and getValues or
 * getSelections then unpack the fields of one ref into JSONValue pairs. A member that is missing
 * or not a json object adds no refs and gives no entries.
 */
package com.cyteto.v20.gui.gui5.json;

import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.gui.gui5.Gui5Ref;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Commits the values a user entered: "values" and "selections" each map a ref to an object of
 * field names and their json values.
 */
public class JSONCommitRequest extends JSONRequest {

    public JSONCommitRequest( JSONObject json ) {
        super( json );
    }


    /**
     * All refs with values or selections, in the order sent.
     */
    public Iterable<Gui5Ref> getRefs() throws JSONException {
        // A ref found under both keys is kept once, at its place among the "values" refs, since
        // the set compares refs with Gui5Ref equality.
        Set<Gui5Ref> refs = new LinkedHashSet<>();
        addRefs( "values", refs );
        addRefs( "selections", refs );
        return refs;
    }


    public Iterable<JSONValue> getValues( Gui5Ref ref ) throws JSONException {
        return getEntries( "values", ref );
    }


    public Iterable<JSONValue> getSelections( Gui5Ref ref ) throws JSONException {
        return getEntries( "selections", ref );
    }


    private void addRefs( String key, Set<Gui5Ref> refs ) throws JSONException {
        Object part = get( key );
        if ( part instanceof JSONObject ) {
            String[] names = JSONObject.getNames( (JSONObject) part );
            // getNames may return null, which here adds no refs instead of failing in the loop.
            if ( names != null ) {
                for ( String name : names ) {
                    refs.add( new Gui5Ref( name ) );
                }
            }
        }
    }


    private List<JSONValue> getEntries( String key, Gui5Ref ref ) throws JSONException {
        List<JSONValue> result = new ArrayList<>();
        Object part = get( key );
        if ( part instanceof JSONObject && ref != null ) {
            JSONObject byRef = (JSONObject) part;
            String name = ref.toString();
            // A ref that is absent or mapped to json null gives an empty list rather than an
            // exception from getJSONObject.
            if ( byRef.has( name ) && !byRef.isNull( name ) ) {
                JSONObject fields = byRef.getJSONObject( name );
                String[] fieldNames = JSONObject.getNames( fields );
                if ( fieldNames != null ) {
                    for ( String fieldName : fieldNames ) {
                        // Json null field values become Java null, so callers never see
                        // JSONObject.NULL; for example {"a":null} yields the pair a=null.
                        result.add( new JSONValue( fieldName, fields.isNull( fieldName ) ? null : fields.get( fieldName ) ) );
                    }
                }
            }
        }
        return result;
    }

}
