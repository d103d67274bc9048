package com.cyteto.v20.rest.restlet;

import java.util.Objects;

/**
 * Who calls the REST API: client id, login and the application key sent along. Backends are
 * pooled under it, so two equal infos share backends.
 */
public class AuthenticationInfo {

    private final String clientId;

    private final String login;

    private final String applicationKey;


    public AuthenticationInfo( String clientId, String login, String applicationKey ) {
        this.clientId = clientId;
        this.login = login;
        this.applicationKey = applicationKey;
    }


    public String getClientId() {
        return clientId;
    }


    public String getLogin() {
        return login;
    }


    @Override
    public boolean equals( Object o ) {
        if ( !( o instanceof AuthenticationInfo ) ) {
            return false;
        }
        AuthenticationInfo other = (AuthenticationInfo) o;
        return Objects.equals( clientId, other.clientId ) && Objects.equals( login, other.login )
                && Objects.equals( applicationKey, other.applicationKey );
    }


    @Override
    public int hashCode() {
        return Objects.hash( clientId, login, applicationKey );
    }


}
