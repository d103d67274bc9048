package com.cyteto.v20.cache.data;

import com.cyteto.v20.datastore.Datastore;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Cache of document data for one datastore.
 */
public class DataCache {

    private static final Map<Datastore, DataCache> instances = new WeakHashMap<Datastore, DataCache>();

    private DataCache() {
    }


    /**
     * The cache of a datastore; created on first use.
     */
    public static DataCache getInstance( Datastore datastore ) {
        synchronized ( instances ) {
            DataCache cache = instances.get( datastore );
            if ( cache == null ) {
                cache = new DataCache();
                instances.put( datastore, cache );
            }
            return cache;
        }
    }

}
