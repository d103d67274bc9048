package com.cyteto.v20.parser.query;

/**
 * Thrown by {@link QueryParser} when an IDQL text does not follow the grammar. The message names
 * the token found, its column and what was expected there.
 */
public class ParseException extends Exception {

    private static final long serialVersionUID = 1L;

    public ParseException() {
        super();
    }

    public ParseException( String message ) {
        super( message );
    }

}
