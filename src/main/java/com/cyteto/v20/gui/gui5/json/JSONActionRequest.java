package com.cyteto.v20.gui.gui5.json;

import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.util.UnsupportedValueTypeException;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.action.ActionString;

import java.util.Map;

/**
 * An action request: the ref of the view ("ref"), the field ("name"), the action ("action") and
 * its parameters ("Params"). Without a ref, the action is a global one.
 */
public class JSONActionRequest extends JSONRequest {

    public JSONActionRequest( JSONObject json ) {
        super( json );
    }


    public boolean hasRef() throws JSONException {
        return getString( "ref" ) != null;
    }


    public Gui5Ref getRef() throws JSONException {
        String ref = getString( "ref" );
        return ref == null ? null : new Gui5Ref( ref );
    }


    public String getFieldName() throws JSONException {
        return getString( "name" );
    }


    public String getActionName() throws JSONException {
        return getString( "action" );
    }


    /**
     * The parameters of the action; an empty map when none were sent.
     */
    public Map<String,Value> getParams() throws JSONException, UnsupportedValueTypeException {
        Object params = get( "Params" );
        return toValues( params instanceof JSONObject ? (JSONObject) params : null );
    }


    public ActionString createActionString() throws JSONException, UnsupportedValueTypeException {
        return new ActionString( false, getRef(), getFieldName(), getActionName(), getParams() );
    }

}
