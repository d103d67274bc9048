package com.cyteto.v20.parser.report;

/**
 * Thrown by {@link ExpressionParser} when a formula does not follow the grammar, and by the report
 * definition when one of its columns cannot be parsed.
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
