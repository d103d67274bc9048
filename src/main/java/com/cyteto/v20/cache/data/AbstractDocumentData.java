package com.cyteto.v20.cache.data;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import java.util.Set;

/**
 * Cached data of one document. Values are copied in and out, so the cache is never changed
 * through a document.
 */
public abstract class AbstractDocumentData {

    /**
     * False when the cached record is known not to exist.
     */
    protected boolean exists;

    public AbstractDocumentData( boolean exists ) {
        this.exists = exists;
    }


    /**
     * Copies the cached values into the document.
     */
    protected abstract void copyValuesToDocument( Document document );

    /**
     * Stores the values of the document in the cache.
     *
     * @param changedFields Fields changed since the last update, or null for all fields.
     */
    protected abstract void storeValuesInCache( Document document, Set<String> changedFields );


    protected Value createCopy( Value value ) {
        return value == null ? null : new Value( value );
    }

}
