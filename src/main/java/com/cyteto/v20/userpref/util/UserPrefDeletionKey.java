package com.cyteto.v20.userpref.util;

/**
 * One reset of stored GUI states: the states of the id were dropped at the date (a UserPrefReset
 * document, see UserPrefDeletionCache). The GUI page receives the list of keys and removes the
 * states saved before the date.
 */
public class UserPrefDeletionKey {

    private final long date;

    private final String stateId;


    public UserPrefDeletionKey( long date, String stateId ) {
        this.date = date;
        this.stateId = stateId;
    }


    public long getDate() {
        return date;
    }


    public String getStateId() {
        return stateId;
    }

}
