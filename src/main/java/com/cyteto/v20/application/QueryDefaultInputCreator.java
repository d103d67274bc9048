/*
 * Supplies default query input by name; implementers provide both the deprecated string map and
 * the typed Value map.
 */
package com.cyteto.v20.application;

import com.cyteto.v20.document.Value;

import java.util.Map;

public interface QueryDefaultInputCreator {

    /**
     * This is deprecated. Use getApplicationValues() instead.
     * 
     * @deprecated
     * 
     */
    
    @Deprecated
    public Map<String, String> createDefaultInput ();
    
    
    public Map<String, Value> getApplicationValues();

}
