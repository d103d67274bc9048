/*
 * Carries the outcome of a Flyer operation back to its caller. The operation stores what it found
 * or created through the setters, or sets the not-found or access-denied flags or an error
 * message.
 */
package com.cyteto.v20.flyer2.base;

import com.cyteto.v20.flyer.Folder;
import com.cyteto.v20.flyer2.FileHistory;
import com.cyteto.v20.flyer2.FileRevision;
import com.cyteto.v20.flyer2.FileSystem;

/**
 * Result of a Flyer operation: what was found or created (folder, its file system, a file history
 * and revision) or why not (not found, access denied, an error message).
 */
public class FlyerReply {

    /**
     * All references start null, and each setter replaces its value without checks, so a reply can
     * carry several of them at once.
     */
    private Folder folder;
    private FileSystem fileSystem;
    private FileHistory fileHistory;
    private FileRevision fileRevision;
    /**
     * The flags start false and errorMessage starts null until an operation sets them.
     */
    private boolean notFound;
    private boolean accessDenied;
    private String errorMessage;


    public Folder getFolder() {
        return folder;
    }

    public void setFolder( Folder folder ) {
        this.folder = folder;
    }

    public void setFileSystem( FileSystem fileSystem ) {
        this.fileSystem = fileSystem;
    }

    public FileHistory getFileHistory() {
        return fileHistory;
    }

    public void setFileHistory( FileHistory fileHistory ) {
        this.fileHistory = fileHistory;
    }

    public FileRevision getFileRevision() {
        return fileRevision;
    }

    public void setFileRevision( FileRevision fileRevision ) {
        this.fileRevision = fileRevision;
    }

    public void setNotFound( boolean notFound ) {
        this.notFound = notFound;
    }

    public boolean isAccessDenied() {
        return accessDenied;
    }

    public void setAccessDenied( boolean accessDenied ) {
        this.accessDenied = accessDenied;
    }

    public void setErrorMessage( String errorMessage ) {
        this.errorMessage = errorMessage;
    }

}
