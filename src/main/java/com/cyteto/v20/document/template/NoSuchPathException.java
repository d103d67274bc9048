/*
 * Signals that a field path could not be followed from a source document or template. It stores
 * the path and the element that was not found, and builds a localized message in the "System"
 * category whose $0, $1 and $2 are filled with the source, the path and that element, in that
 * order.
 */
package com.cyteto.v20.document.template;

import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.LocalizedString;

public class NoSuchPathException extends BsmException {

    private static final long serialVersionUID = 1L;

    private FieldPath path;
    private Document sourceDocument;
    private DocumentTemplate sourceTemplate;
    private String pathElement;

    /**
     * Each constructor sets only one of sourceDocument and sourceTemplate, so the other getter
     * returns null, and a handler must check both to learn where the path started.
     */
    public NoSuchPathException( FieldPath path, Document sourceDocument, String pathElement ) {
        super( new LocalizedString( "System", "Cannot follow path from $0 via path $1. Field not found: $2",
            sourceDocument, path, pathElement ) );
        this.path = path;
        this.sourceDocument = sourceDocument;
        this.pathElement = pathElement;
    }

    public NoSuchPathException(FieldPath path, DocumentTemplate sourceTemplate, String pathElement) {
        super( new LocalizedString( "System", "Cannot follow path from $0 via path $1. Field not found: $2",
            sourceTemplate, path, pathElement ) );
        this.path = path;
        this.sourceTemplate = sourceTemplate;
        this.pathElement = pathElement;
    }

    public FieldPath getPath() {
        return path;
    }

    public Document getSourceDocument() {
        return sourceDocument;
    }

    public DocumentTemplate getSourceTemplate() {
        return sourceTemplate;
    }

}
