package com.cyteto.v20.util.diffpatch.impl;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import java.util.HashMap;
import java.util.Map;

/**
 * One field of a document, seen as a unit of value and properties for diffing and patching.
 */
public class FieldAdapter {


    private final Document document;
    private final String name;


    public FieldAdapter( Document document, String name ) {
        this.document = document;
        this.name = name;
    }


    public Document getDocument() {
        return document;
    }


    public String getName() {
        return name;
    }


    /**
     * @return the value, or null if the document has no such field
     */
    public Value getValue() {
        return document.hasValue( name ) ? document.getValue( name ) : null;
    }


    public void setValue( Value value ) {
        document.setValue( name, value );
    }


    public boolean isKey() {
        return document.hasValue( name ) && document.isKey( name );
    }


    /**
     * @return the properties of the field, or null if the document has no such field
     */
    public Map<String, Value> getProperties() {
        return document.hasValue( name ) ? document.getProperties( name ) : null;
    }


    /**
     * Makes the given map the properties of the field: properties missing from it are cleared,
     * all others set.
     */
    public void setProperties( Map<String, Value> properties ) {
        Map<String, Value> current = document.getProperties( name );
        if ( current!=null ) {
            for ( String property : new HashMap<>( current ).keySet() ) {
                if ( properties==null || !properties.containsKey( property ) ) {
                    document.setProperty( name, property, (Value) null );
                }
            }
        }
        if ( properties!=null ) {
            for ( Map.Entry<String, Value> entry : new HashMap<>( properties ).entrySet() ) {
                document.setProperty( name, entry.getKey(), entry.getValue() );
            }
        }
    }


}
