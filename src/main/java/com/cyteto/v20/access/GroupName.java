package com.cyteto.v20.access;

import java.util.Objects;

/**
 * Key of a group by client and name, as the access manager caches groups of all clients.
 */
public class GroupName {

    private final String clientId;

    private final String name;


    public GroupName( String clientId, String name ) {
        this.clientId = clientId;
        this.name = name;
    }


    public GroupName( Group group ) {
        this( group.getClientId(), group.getName() );
    }


    @Override
    public boolean equals( Object o ) {
        if( !( o instanceof GroupName ) ) return false;
        GroupName other = (GroupName) o;
        return Objects.equals( clientId, other.clientId ) && Objects.equals( name, other.name );
    }


    @Override
    public int hashCode() {
        return Objects.hash( clientId, name );
    }

}
