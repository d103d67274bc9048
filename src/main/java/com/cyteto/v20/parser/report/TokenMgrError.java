package com.cyteto.v20.parser.report;

/**
 * Thrown by {@link ExpressionParser} when the text holds a character or a literal that no token
 * of the formula language starts with, e.g. an unclosed string.
 */
public class TokenMgrError extends Error {

    private static final long serialVersionUID = 1L;

    public TokenMgrError( String message ) {
        super( message );
    }

}
