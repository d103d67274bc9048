package com.cyteto.v20.rest.apps;

/**
 * A REST application as configured in the config document "RestApplication" of its id: only
 * active applications get their keys accepted.
 */
public class RestApplication {

    private final String applicationId;

    private final boolean active;


    public RestApplication( String applicationId, boolean active ) {
        this.applicationId = applicationId;
        this.active = active;
    }


    public boolean isActive() {
        return active;
    }


}
