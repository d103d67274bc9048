package com.cyteto.v20.bean.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Properties that have one name on the server's beans (internal) and another outside (external).
 */
public class Renamer {

    private Map<String,String> internalToExternal = new HashMap<String,String>();

    private Map<String,String> externalToInternal = new HashMap<String,String>();

    public void rename( String internalFieldName, String externalFieldName ) {
        internalToExternal.put( internalFieldName, externalFieldName );
        externalToInternal.put( externalFieldName, internalFieldName );
    }

    /**
     * The internal name of an external property; a name that is not renamed stays.
     */
    public String toInternal( String externalFieldName ) {
        String name = externalToInternal.get( externalFieldName );
        return name == null ? externalFieldName : name;
    }

}
