package com.cyteto.v20.cache.standard;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.cache.ApplicationQueryCache;
import com.cyteto.v20.datastore.QueryManager;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the results of named queries for one application. Results are taken from the server
 * side cache of the query manager; a result is used again as long as the query manager reports
 * no change of its document types.
 */
public class StandardApplicationQueryCache implements ApplicationQueryCache {

	private final Application application;
	private final QueryManager queryManager;

	private final Map<String, CollectionDocument> results = new HashMap<String, CollectionDocument>();


	public StandardApplicationQueryCache( Application application, QueryManager queryManager ) {
		this.application = application;
		this.queryManager = queryManager;
	}


	private static String key( String name, String earlyLoadFields ) {
		return earlyLoadFields == null ? name : name + "\n" + earlyLoadFields;
	}


	@Override
	public CollectionDocument get( String name, boolean forceReload, String earlyLoadFields, boolean useCaching, Document context ) {
		String key = key( name, earlyLoadFields );
		// Results of a context are never kept, as they depend on that context.
		boolean cacheable = useCaching && context == null;
		if ( cacheable && ! forceReload ) {
			CollectionDocument result;
			synchronized ( results ) {
				result = results.get( key );
			}
			if ( result != null && ! queryManager.hasChanged( application.getClientId(), name ) )
				return result;
		}
		CollectionDocument result = queryManager.getServerQueryResult( application, name, forceReload, earlyLoadFields, useCaching, context, this );
		if ( cacheable && result != null ) {
			synchronized ( results ) {
				results.put( key, result );
			}
		}
		return result;
	}

	@Override
	public void uncache( String name, String earlyLoadFields ) {
		synchronized ( results ) {
			results.remove( key( name, earlyLoadFields ) );
		}
	}

}
