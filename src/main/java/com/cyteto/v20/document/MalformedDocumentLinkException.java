package com.cyteto.v20.document;

import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.locale.LocalizedString;

/**
 * Thrown when a text cannot be read as a document link.
 */
public class MalformedDocumentLinkException extends BsmException {

    private static final long serialVersionUID = 1L;

    /**
     * @param text the text that is no document link, may be null
     */
    public MalformedDocumentLinkException( String text ) {
        super( new LocalizedString( null, "Malformed document link '" + text + "'" ) );
    }

}
