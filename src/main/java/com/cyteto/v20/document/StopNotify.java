package com.cyteto.v20.document;

/**
 * A token from Document.stopNotify: it remembers whether the document's notifications were on
 * when they were stopped, so that restart turns them back on only then.
 */
public class StopNotify {

    private final Document document;

    private final boolean wasActive;


    public StopNotify( Document document, boolean wasActive ) {
        this.document = document;
        this.wasActive = wasActive;
    }


    public boolean wasActive() {
        return wasActive;
    }


    /**
     * Same as document.restartNotify( this ).
     */
    public boolean restart() {
        return document.restartNotify( this );
    }

}
