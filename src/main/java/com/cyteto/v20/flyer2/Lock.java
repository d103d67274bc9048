package com.cyteto.v20.flyer2;

import java.io.File;
import java.util.Date;

/**
 * The lock a user holds on a file of a folder.
 */
public class Lock {

    private final File lockedFile;
    private final String clientId;
    private final String user;
    private final Date time;
    private final String comment;

    Lock( File lockedFile, String clientId, String user, Date time, String comment ) {
        this.lockedFile = lockedFile;
        this.clientId = clientId;
        this.user = user;
        this.time = time;
        this.comment = comment;
    }

    /**
     * @return the locked file, relative to its folder
     */
    public File getLockedFile() {
        return lockedFile;
    }

    public String getClientId() {
        return clientId;
    }

    /**
     * @return the id of the locking user
     */
    public String getUser() {
        return user;
    }

    public Date getTime() {
        return time;
    }

    public String getComment() {
        return comment;
    }

    /**
     * Whether the given user holds this lock.
     */
    boolean isOwner( String clientId, String user ) {
        return equal( this.clientId, clientId ) && equal( this.user, user );
    }

    private static boolean equal( String a, String b ) {
        return a == null ? b == null : a.equals( b );
    }

}
