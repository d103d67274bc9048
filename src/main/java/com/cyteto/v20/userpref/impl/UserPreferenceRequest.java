package com.cyteto.v20.userpref.impl;

import com.cyteto.v20.access.User;
import com.cyteto.v20.cache.QueryCacheRequest;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.SimpleCompoundKey;

/**
 * Preference request for the values of one named preference of
 * one user.
 *
 */
public class UserPreferenceRequest implements QueryCacheRequest {

    /**
     * Cache requests for one client, user and preference name share one cache entry through
     * this combined key.
     */
    private User user;
    private String name;
    private SimpleCompoundKey key;


    public UserPreferenceRequest( User user, String name ){
        this.user = user;
        this.name = name;

        key = new SimpleCompoundKey( user.getClientId(), user.getId(), name );
    }


    @Override
    public Object getKey() {
        return key;
    }

    @Override
    public Query createQuery() {
        // Selects the rows (UserPref template) of one client, user and name.
        Query query = Query.create( false, PreferenceDocumentFields.DOCUMENT_TYPE );
        SQLDatastore.loadAll( query );
        query.setClientId( user.getClientId() );
        query.add( PreferenceDocumentFields.USERID_FIELD, "=", new Value( user.getId().intValue() ) );
        query.add( PreferenceDocumentFields.NAME_FIELD, "=", new Value( name ) );
        // Ascending index keeps the rows in the order PreferenceDocument.add created them.
        query.sort( PreferenceDocumentFields.INDEX_FIELD, true );
        return query;
    }
}
