/*
 * Exposes a document's fields to templates by name. It answers an empty string for a missing
 * field, a null field, or a link that fails to load. A linked document is wrapped, so lookups can
 * continue through it.
 */
package com.cyteto.v20.util.fo;

import com.cyteto.v20.document.Document;

public class DocumentWrapper {

    private final Document document;

    public DocumentWrapper( Document document ) {
        this.document = document;
    }

    public Object get( String field ) {
        if( document.hasValue( field ) ) {
            if( document.isNull( field ) ) {
                return "";
            } else {
                // field type 8 links to another document
                if( document.getType( field ) == 8 ) {
                    try {
                        Document linked = document.followLink( field, false );
                        return new DocumentWrapper( linked );
                    } catch( Exception ex ) {
                        return "";
                    }
                }
                else {
                    // Other field types come back in their localized form.
                    return document.getLocalizedValue( field );
                }
            }
        }
        else {
            return "";
        }
    }

    @Override
    public String toString() {
        // Prints the document's description, resolved against its application.
        return document.getDescription(false).toString( document.getApplication() );
    }
}
