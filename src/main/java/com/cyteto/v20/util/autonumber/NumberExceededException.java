package com.cyteto.v20.util.autonumber;

/**
 * No further number can be generated: the maximum is reached without WRAP, or every candidate
 * is taken.
 */
public class NumberExceededException extends Exception {

    private static final long serialVersionUID = 1L;


    public NumberExceededException( String message ) {
        super( message );
    }

}
