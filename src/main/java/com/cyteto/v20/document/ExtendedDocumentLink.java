package com.cyteto.v20.document;

import java.util.HashMap;
import java.util.Map;

/**
 * A document link with special properties that tell the datastore how to load the document,
 * e.g. SQL_LoadAll. Identity and text form are those of the link it was made from.
 */
public class ExtendedDocumentLink extends DocumentLink {

    private static final long serialVersionUID = 1L;

    private Map<String, Value> specialProperties = new HashMap<String, Value>();

    public ExtendedDocumentLink( DocumentLink link ) {
        super( link );
    }

    /**
     * Null if the property is not set.
     */
    public Value getSpecialProperty( String name ) {
        return specialProperties.get( name );
    }

    public void setSpecialProperty( String name, Value value ) {
        specialProperties.put( name, value );
    }

}
