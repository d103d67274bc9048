package com.cyteto.v20.cache;

import com.cyteto.v20.datastore.Query;

/**
 * A request to a {@link QueryCache}: the key of its cache entry and the query that fills the
 * entry when it is missing.
 */
public interface QueryCacheRequest {

	/**
	 * Key of the cache entry; requests with equal keys share one entry.
	 */
	Object getKey();

	/**
	 * The query whose result is cached under the key.
	 */
	Query createQuery();

}
