/*
 * Hook for changing query results, either as a whole collection, which returns the modified
 * collection, or one document at a time.
 */
package com.cyteto.v20.datastore;

import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;

public interface QueryResultModifier {

    /**
     * @return modified result
     */
    public CollectionDocument modify( CollectionDocument result );

    /**
     * Modify document.
     */
    public boolean modify( Document document );

}
