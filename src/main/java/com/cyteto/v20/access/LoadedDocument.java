package com.cyteto.v20.access;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;

/**
 * The result of loading a document through a datastore. With access control the load is checked
 * for the user of the document's application when the result is made: a document the user may
 * not even know of (access below 1, "Existence") is not handed out.
 */
public class LoadedDocument {

    private final Document document;

    /**
     * Results made here come from a read of the datastore; a datastore's document pool answers
     * without one.
     */
    private final boolean fromCache = false;


    /**
     * A load without access control, e.g. of a temporary or in-memory document.
     */
    public LoadedDocument( Document document ) {
        this.document = document;
    }


    /**
     * @throws AccessException if accessControl is on and the user has no access to the document
     */
    public LoadedDocument( Document document, boolean accessControl ) throws AccessException {

        this.document = document;

        if( accessControl && document != null ) {

            // Documents without an application (temporary ones) and sessions without access
            // control are not checked, as in QueryResultIterator.
            Application application = document.getApplication();
            if( application != null && application.accessControl() ) {

                AccessManager accessManager = application.getAccessManager();
                if( accessManager != null && !AccessUtils.hasAtLeast( accessManager, document, (byte) 1 ) ) {
                    throw new AccessException( document );
                }
            }
        }
    }


    public Document getDocument() {
        return document;
    }


    /**
     * Whether the document came from a cache instead of the datastore, in which case it keeps its
     * change state and calculated fields.
     */
    public boolean fromCache() {
        return fromCache;
    }

}
