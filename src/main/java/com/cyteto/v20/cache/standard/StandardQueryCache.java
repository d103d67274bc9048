/*
 * Answers query requests from an in-memory map keyed by each request's key, and runs the request's
 * query on the datastore only when no entry is found, storing that result for later calls. The
 * lock is not held while the datastore queries, so concurrent misses on one key may each run the
 * query, and the later put wins.
 */
package com.cyteto.v20.cache.standard;

import com.cyteto.v20.cache.QueryCache;
import com.cyteto.v20.cache.QueryCacheRequest;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.document.CollectionDocument;

import java.util.HashMap;
import java.util.Map;

/**
 * Query cache in memory. Results are kept until they are replaced by put.
 */
public class StandardQueryCache implements QueryCache {

	private final Map<Object, CollectionDocument> results = new HashMap<Object, CollectionDocument>();


	@Override
	public CollectionDocument get( QueryCacheRequest request, Datastore datastore ) {
		Object key = request.getKey();
		synchronized ( results ) {
			CollectionDocument result = results.get( key );
			// Only a non-null entry counts as a hit; a key stored with null is queried again.
			if ( result != null )
				return result;
		}
		CollectionDocument result = datastore.query( request.createQuery() );
		synchronized ( results ) {
			results.put( key, result );
		}
		return result;
	}

	@Override
	public void put( QueryCacheRequest request, CollectionDocument result ) {
		synchronized ( results ) {
			results.put( request.getKey(), result );
		}
	}

}
