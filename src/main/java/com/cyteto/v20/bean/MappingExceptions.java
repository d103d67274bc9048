package com.cyteto.v20.bean;

import java.util.HashMap;
import java.util.Map;

/**
 * Document fields whose bean property is not named by the usual rule (the field name with its
 * first letter in lower case), e.g. the field "SSL" read by the property "SSL" of setSSL.
 */
public class MappingExceptions {

    private Map<String,String> fieldToProperty = new HashMap<String,String>();

    public void map( String fieldName, String propertyName ) {
        fieldToProperty.put( fieldName, propertyName );
    }

    /**
     * The property for a document field: its mapped name, else the field name with its first
     * letter in lower case.
     */
    public String getPropertyName( String fieldName ) {
        String propertyName = fieldToProperty.get( fieldName );
        if( propertyName != null ) {
            return propertyName;
        }
        return Character.toLowerCase( fieldName.charAt( 0 ) ) + fieldName.substring( 1 );
    }

}
