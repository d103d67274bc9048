package com.cyteto.v20.util.autonumber;

/**
 * A number format or one of its elements is invalid.
 */
public class FormatException extends AutoNumberException {

    private static final long serialVersionUID = 1L;


    public FormatException( String message ) {
        super( message );
    }

}
