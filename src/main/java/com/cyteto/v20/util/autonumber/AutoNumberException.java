package com.cyteto.v20.util.autonumber;

/**
 * An auto number cannot be generated because its definition is missing or wrong.
 */
public class AutoNumberException extends Exception {

    private static final long serialVersionUID = 1L;


    public AutoNumberException( String message ) {
        super( message );
    }


    public AutoNumberException( String message, Throwable cause ) {
        super( message, cause );
    }

}
