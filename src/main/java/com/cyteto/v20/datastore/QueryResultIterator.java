/*
 * Base for query result callbacks that counts every document offered and, separately, those that
 * pass a read-access check. Subclasses see only the documents that pass, through iterateImpl. An
 * access manager is kept only when access control is requested at construction, either by flag or
 * by the query's setting.
 */
package com.cyteto.v20.datastore;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.AccessUtils;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;

public abstract class QueryResultIterator implements QueryIterator {

    protected Application application;
    protected AccessManager accessManager;
    private int index = 0;
    private int indexAll = 0;

    public QueryResultIterator( Application application,
            boolean accessControl ) {
        this.application = application;
        if ( accessControl ) {
            accessManager = application.getAccessManager();
        }
    }

    public QueryResultIterator( Application application, Query query ) {
        this.application = application;
        if ( query.getAccessControl() ) {
            accessManager = application.getAccessManager();
        }
    }

    @Override
    public final boolean iterate( Document document, boolean useAccessControl ) {
        indexAll++;

        if ( useAccessControl ) {
            if ( document.getApplication() != null ) { // no temp document
                if ( document.getApplication().accessControl() ) {
                    if ( accessManager != null ) {
                        if ( !AccessUtils.hasAtLeast( accessManager, document,
                                (byte) 1 ) ) {
                            return true;
                        }
                    }
                }
            }
        }

        index++;
        return iterateImpl( document );
    }

    public abstract boolean iterateImpl( Document document );

    public int getIndex() {
        return getIndex( false );
    }

    public int getIndex( boolean includeDenied ) {
        // Example: with 10 documents offered and 3 denied, getIndex() returns 7 and getIndex(true)
        // returns 10.
        return includeDenied ? indexAll : index;
    }

}
