package com.cyteto.v20.document;

/**
 * Thrown when elements cannot be ordered because they depend on each other in a circle.
 */
public class CircleException extends Exception {

    private static final long serialVersionUID = 1L;


    public CircleException( String message ) {
        super( message );
    }

}
