package com.cyteto.v20.access;

import java.util.Objects;

/**
 * Key of a user by client and id, as the access manager caches users of all clients.
 */
public class UserId {

    private final String clientId;

    private final Integer id;


    public UserId( String clientId, Integer id ) {
        this.clientId = clientId;
        this.id = id;
    }


    public UserId( User user ) {
        this( user.getClientId(), user.getId() );
    }


    public String getClientId() {
        return clientId;
    }


    public Integer getId() {
        return id;
    }


    @Override
    public boolean equals( Object o ) {
        if( !( o instanceof UserId ) ) return false;
        UserId other = (UserId) o;
        return Objects.equals( clientId, other.clientId ) && Objects.equals( id, other.id );
    }


    @Override
    public int hashCode() {
        return Objects.hash( clientId, id );
    }

}
