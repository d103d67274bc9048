package com.cyteto.v20.document;

/**
 * Thrown by document data when a value is read that an early-loaded document has not loaded yet.
 * Document catches it, loads the document fully and reads the value again.
 */
public class EarlyLoadException extends Exception {

    private static final long serialVersionUID = 1L;


    public EarlyLoadException() {
        super( "Value not loaded" );
    }


    /**
     * @param field the name of the field that was not loaded
     */
    public EarlyLoadException( String field ) {
        super( "Value not loaded: " + field );
    }

}
