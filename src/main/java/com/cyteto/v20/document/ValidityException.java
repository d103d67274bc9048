package com.cyteto.v20.document;

import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.locale.LocalizedString;

/**
 * Thrown when a document could not be saved because it is not valid. It carries the document, whose
 * validity tells the reasons.
 */
public class ValidityException extends BsmException {

    private static final long serialVersionUID = 1L;

    private Document document;


    public ValidityException( Document document ) {
        super( new LocalizedString( "Validity", "Document $0 is not valid: $1", document,
            document.getValidity() == null ? "" : document.getValidity().toString() ) );
        this.document = document;
    }


    public Document getDocument() {
        return document;
    }


    /**
     * May be null if the save failed for another reason than a validation.
     */
    public DocumentValidity getValidity() {
        return document.getValidity();
    }

}
