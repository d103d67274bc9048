package com.cyteto.v20.document;

/**
 * Thrown when a text cannot be read as a document link.
 */
public class MalformedDocumentLinkException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param text the text that is no document link, may be null
     */
    public MalformedDocumentLinkException( String text ) {
        super( "Malformed document link '" + text + "'" );
    }

}
