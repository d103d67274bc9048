package com.cyteto.v20.multiclient.report;

import com.cyteto.v20.access.User;

/**
 * A successful login into another client: the client and the user found there.
 */
public class ClientAuthentication {

    private final String clientId;

    private final User user;


    public ClientAuthentication( String clientId, User user ) {
        this.clientId = clientId;
        this.user = user;
    }


    public String getClientId() {
        return clientId;
    }

}
