/*
 * Maps message severity between the enum, the byte codes 0, 1 and 2 used for document validity,
 * log levels, JSON and translated captions.
 */
package com.cyteto.v20.ajax;

import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.locale.Translator;

/**
 * Encodes the severity (informational message, warning, error).
 *
 * @see com.cyteto.v20.common.constants.LogLevel
 */
public enum Severity {


    Info,
    Warning,
    Error;


    private String name;


    /**
     * Caches the constant's name(), so getName and toJson give "Info", "Warning" or "Error".
     */
    Severity() {
        this.name = name();
    }


    public String getName() {
        return name;
    }


    public static byte toByte( Severity severity ) {
        if ( severity == Warning ) {
            return 1;
        }
        if ( severity == Error ) {
            return 2;
        }
        return 0;
    }


    /**
     * Any code other than 1 or 2 yields Info, so fromByte(7) gives Info and toByte then returns 0;
     * only 0, 1 and 2 survive the round trip.
     */
    public static Severity fromByte( byte type ) {
        if ( type == 1 ) {
            return Warning;
        }
        if ( type == 2 ) {
            return Error;
        }
        return Info;
    }


    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put( "name", getName() );
        return json;
    }


    public static Severity forDocumentValidity( byte validity ) {
        if ( validity == 2 ) {
            return Error;
        }
        if ( validity == 1 ) {
            return Warning;
        }
        return Info;
    }


    public static Severity forLogLevel( LogLevel level ) {
        // Levels other than ERROR and WARNING, null included, map to Info.
        if ( level == LogLevel.ERROR ) {
            return Error;
        }
        if ( level == LogLevel.WARNING ) {
            return Warning;
        }
        return Info;
    }


    public String toString( Translator translator ) {
        // Looks up the caption keyed by the constant's name in the System group.
        return translator.getCaption( "System", name() );
    }


}
