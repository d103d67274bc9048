package com.cyteto.v20.format;

/**
 * A token that holds other tokens. It stays open after it was written until a writer's
 * close(NestedToken) ends it; its formatting attributes apply to all tokens written inside.
 */
public abstract class NestedToken extends Token {

    private static final long serialVersionUID = 1L;

}
