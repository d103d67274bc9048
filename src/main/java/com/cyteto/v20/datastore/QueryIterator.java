package com.cyteto.v20.datastore;

import com.cyteto.v20.document.Document;

/**
 * Receives the documents a datastore finds for a query, one at a time.
 */
public interface QueryIterator {

    /**
     * @param document a document that matches the query
     * @param useAccessControl true if the receiver should check the read access of the document
     * @return false to ask the datastore for no further documents
     */
    public boolean iterate( Document document, boolean useAccessControl );

}
