/*
 * Describes a cacheable query for preference rows tied to a document rather than a user. The
 * compound key of client id, document link and name identifies the cache entry, and createQuery
 * builds the datastore query that fills it. PreferenceDocument uses it as its caching key when it
 * is built from a document.
 */
package com.cyteto.v20.userpref.impl;

import com.cyteto.v20.cache.QueryCacheRequest;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.SimpleCompoundKey;

/**
 * Preference request for global (non-user specific) document
 * related preferences.
 *
 */
public class DocumentPreferenceRequest implements QueryCacheRequest {

    private String clientId;
    private DocumentLink documentLink;
    private String name;
    private SimpleCompoundKey key;


    public DocumentPreferenceRequest( String clientId, DocumentLink documentLink, String name ){
        this.clientId = clientId;
        this.documentLink = documentLink;
        this.name = name;

        // The key combines all three constructor arguments, and the fields are never reassigned,
        // so the key and the query always describe the same rows.
        key = new SimpleCompoundKey( clientId, documentLink, name );
    }


    @Override
    public Object getKey() {
        return key;
    }

    @Override
    public Query createQuery() {
        Query query = Query.create( false, PreferenceDocumentFields.DOCUMENT_PREF_TEMPLATE );
        SQLDatastore.loadAll( query );
        query.setClientId( clientId );
        query.add( PreferenceDocumentFields.DOCUMENT_FIELD, "=", new Value( documentLink ) );
        query.add( PreferenceDocumentFields.NAME_FIELD, "=", new Value( name ) );
        // Sorting on Index gives back the values in the order in which PreferenceDocument.add
        // stored them.
        query.sort( PreferenceDocumentFields.INDEX_FIELD, true );
        return query;
    }
}
