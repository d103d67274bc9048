package com.cyteto.v20.util.autonumber;

import com.cyteto.v20.document.Document;

import java.util.Map;

/**
 * Unlike AutoNumber, generateID and saveID here declare no checked exceptions.
 */
public interface AutoNumberImplementation {
    
    public void setInitParameters( Map<String,String> parms );

    /**
     * Generate ID on demand
     * @param document
     * @param field
     */
    public void generateID( Document document, String field );

    /**
     * Save ID on demand
     * @param document
     * @param field
     */
    public void saveID( Document document, String field);
    
}
