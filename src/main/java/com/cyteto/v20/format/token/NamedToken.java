package com.cyteto.v20.format.token;

/**
 * A token that can carry a name and gives its content as a string, e.g. for sorting.
 */
public interface NamedToken {

    String getTokenName();

    void setTokenName( String name );

    String getTokenString();

}
