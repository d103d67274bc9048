/*
 * Copies the optional members of a client search into a new SearchRequest; missing or json-null
 * members reach the setters as null, except matchMode and areas, which are set only when present
 * and non-empty.
 */
package com.cyteto.v20.gui.gui5.json;

import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.search.MatchMode;
import com.cyteto.v20.search.SearchRequest;

import java.util.List;

/**
 * A search of the client: "pattern", "queryName", "matchMode", "areas", "datastore" and
 * "documentType", each optional.
 */
public class JSONSearchRequest extends JSONRequest {

    public JSONSearchRequest( JSONObject json ) {
        super( json );
    }


    public SearchRequest getSearchRequest() throws JSONException {
        SearchRequest request = new SearchRequest();
        request.setPattern( getString( "pattern" ) );
        request.setQueryName( getString( "queryName" ) );
        String matchMode = getString( "matchMode" );
        if ( matchMode != null && !matchMode.isEmpty() ) {
            // valueOf needs the exact name of an enum constant; any other text throws
            // IllegalArgumentException.
            request.setMatchMode( MatchMode.valueOf( matchMode ) );
        }
        List<String> areas = getStrings( "areas" );
        if ( !areas.isEmpty() ) {
            // An empty or missing array leaves the areas of the request untouched.
            request.setAreas( areas.toArray( new String[areas.size()] ) );
        }
        request.setDatastore( getString( "datastore" ) );
        request.setDocumentType( getString( "documentType" ) );
        return request;
    }

}
