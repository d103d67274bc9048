package com.cyteto.v20.ajax.json;

/**
 * Thrown when JSON text cannot be parsed, or when a value of a JSON object or array is
 * missing or is not of the requested type.
 */
public class JSONException extends Exception {


    private static final long serialVersionUID = 1L;


    public JSONException( String message ) {
        super( message );
    }


    public JSONException( String message, Throwable cause ) {
        super( message, cause );
    }


}
