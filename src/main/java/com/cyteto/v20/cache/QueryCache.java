package com.cyteto.v20.cache;

import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.document.CollectionDocument;

/**
 * Caches query results by the key of a request.
 */
public interface QueryCache {

	/**
	 * The cached result of the request, or, when there is none, the result of its query on the
	 * datastore, which is then cached.
	 */
	CollectionDocument get( QueryCacheRequest request, Datastore datastore );

	/**
	 * Replaces the cached result of a request.
	 */
	void put( QueryCacheRequest request, CollectionDocument result );

}
