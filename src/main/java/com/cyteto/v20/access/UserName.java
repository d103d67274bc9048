package com.cyteto.v20.access;

import java.util.Objects;

/**
 * Key of a user by client and name, as the access manager caches users of all clients.
 */
public class UserName {

    private final String clientId;

    private final String name;


    public UserName( String clientId, String name ) {
        this.clientId = clientId;
        this.name = name;
    }


    public UserName( User user ) {
        this( user.getClientId(), user.getName() );
    }


    @Override
    public boolean equals( Object o ) {
        if( !( o instanceof UserName ) ) return false;
        UserName other = (UserName) o;
        return Objects.equals( clientId, other.clientId ) && Objects.equals( name, other.name );
    }


    @Override
    public int hashCode() {
        return Objects.hash( clientId, name );
    }

}
