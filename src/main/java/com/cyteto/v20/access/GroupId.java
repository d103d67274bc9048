package com.cyteto.v20.access;

import java.util.Objects;

/**
 * Key of a group by client and id, as the access manager caches groups of all clients.
 */
public class GroupId {

    private final String clientId;

    private final Integer id;


    public GroupId( String clientId, Integer id ) {
        this.clientId = clientId;
        this.id = id;
    }


    public GroupId( Group group ) {
        this( group.getClientId(), group.getId() );
    }


    @Override
    public boolean equals( Object o ) {
        if( !( o instanceof GroupId ) ) return false;
        GroupId other = (GroupId) o;
        return Objects.equals( clientId, other.clientId ) && Objects.equals( id, other.id );
    }


    @Override
    public int hashCode() {
        return Objects.hash( clientId, id );
    }

}
