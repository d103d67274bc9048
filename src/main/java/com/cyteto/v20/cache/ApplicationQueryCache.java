package com.cyteto.v20.cache;

import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;

/**
 * Results of named queries, cached for one application.
 */
public interface ApplicationQueryCache {

	/**
	 * The result of a named query.
	 *
	 * @param name Name of the query.
	 * @param forceReload Runs the query again even if a result is cached.
	 * @param earlyLoadFields Comma separated fields to load early, or null.
	 * @param useCaching false to bypass the cache.
	 * @param context Context document for context-sensitive queries, or null.
	 */
	CollectionDocument get( String name, boolean forceReload, String earlyLoadFields, boolean useCaching, Document context );

	/**
	 * The result of a named query, without early loaded fields and with caching.
	 */
	default CollectionDocument get( String name, boolean forceReload, Document context ) {
		return get( name, forceReload, null, true, context );
	}

	/**
	 * Drops the cached result of a named query.
	 */
	void uncache( String name, String earlyLoadFields );

}
