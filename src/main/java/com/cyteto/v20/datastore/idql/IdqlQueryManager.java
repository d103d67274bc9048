/*
 * Keeps a cache of the stored IDQLQuery settings documents, one key per query. Each key holds an
 * access flag, a user-input flag, the document type, a menu flag and the name, and name lookups
 * are filtered on these parts. getNames first calls loadIfNecessary, which rebuilds the whole
 * cache when nothing has been loaded yet or when the server's query manager reports a newer update
 * timestamp. reload makes the next lookup rebuild the cache. get and getIdqlDocument skip the
 * cache: they fetch a document by name from "Settings" with access control off and return null
 * when it is missing or access is denied.
 */
package com.cyteto.v20.datastore.idql;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.application.health.SystemHealthLogger;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DocumentFinder;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.parser.query.ParseException;
import com.cyteto.v20.util.SimpleCompoundKey;
import com.cyteto.v20.util.collections.StrictHashSet;
import com.cyteto.v20.util.collections.StrictSet;
import com.cyteto.v20.util.match.CompoundMatcher;
import com.cyteto.v20.util.match.Matcher;
import com.cyteto.v20.util.match.Matchers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Central place managing IDQLQuery documents
 * 
 */
public class IdqlQueryManager implements ApplicationComponent {
	
	/**
	 * A value of -1 means the cache has not been loaded yet.
	 */
	private long idqlQueriesUpdateTimestamp = -1;
	private StrictSet<CacheKey> cache = new StrictHashSet<>();
	private Application application;
	
	public IdqlQueryManager( Application application ) {
		this.application = application;
	}
	
	/**
	 * Same as the full form, but with no restriction on document type or menu flag.
	 */
	public Collection<String> getNames(
				boolean useAccessControl,
				boolean includeQueriesWithParameters ) {
		return getNames(
			useAccessControl,
			null,
			includeQueriesWithParameters,
			false );
	}

	public Collection<String> getNames(
				boolean useAccessControl,
				String documentType,
				boolean includeQueriesWithParameters,
				boolean menu ) {

		loadIfNecessary();

		// The four matchers follow the first four CacheKey parts in order: access, userInput, type
		// and showInMenu. Matchers.ALL switches a condition off.
		Matcher accessMatcher = useAccessControl?
				Matchers.equal( true ): Matchers.ALL;
		// The sense is inverted: when queries with parameters are excluded, the userInput part
		// must be false. When they are included, any value passes.
		Matcher paramMatcher = !includeQueriesWithParameters?
				Matchers.equal( false ): Matchers.ALL;
		Matcher typeMatcher = documentType != null?
				Matchers.equal( documentType ): Matchers.ALL;
		// When menu is true, only queries shown in the menu are kept. When it is false, the menu
		// flag is ignored.
		Matcher menuMatcher = menu?
				Matchers.equal( true ): Matchers.ALL;

		CompoundMatcher<CacheKey> matcher = new CompoundMatcher<>(
			accessMatcher, paramMatcher, typeMatcher, menuMatcher );
		
		Collection<String> result = new ArrayList<>();
		Iterator<CacheKey> i = matcher.findMatching(
			cache.nonstrict() );
		while( i.hasNext() ) {
			result.add( i.next().getName() ); }

		return result;
	}
	
	private void loadIfNecessary() {

		long serverTimeStamp = Server.getServer().getQueryManager().
			getIdqlQueriesUpdateTimestamp();

		// The cache is rebuilt on the first call, or whenever the server's timestamp is strictly
		// greater than the one last loaded.
		if( idqlQueriesUpdateTimestamp == -1 ||
				serverTimeStamp > idqlQueriesUpdateTimestamp ) {
			idqlQueriesUpdateTimestamp = serverTimeStamp;
			// The cache is cleared before refilling, so queries deleted on the server drop out of
			// it.
			cache.clear();

			Query query = Query.create( false, "IDQLQuery" );
			query.setClientId( application.getClientId() );

			CollectionDocument documents =
					application.perform( query, "Settings" );

			for( int i = 0; i < documents.getDocumentCount(); i++ ) {

				Document doc = documents.getDocument( i );
				String name = doc.stringValue( "Name" );

				// When ShowInMenu is missing, the query counts as shown in the menu.
				boolean showInMenu = true;
				if( doc.hasValue( "ShowInMenu" ) ) {
					showInMenu = doc.booleanValue( "ShowInMenu" ); }

				try {
					DocumentFinder finder = Query.createFromIDQL( doc );
					// Access is granted when the document's access level is 2 or more. For
					// example, level 1 gives false and level 3 gives true.
					boolean access = doc.getAccess() >= 2;
					boolean userInput = finder.hasUserInputs2(
							application.createQueryDefaultInputs() );
					String type = finder.getDocumentType();
					cache.add( new CacheKey(
							access, userInput, type, showInMenu, name ) );
				} catch( ParseException e ) {
					// A query that fails to parse is reported to the health logger and left out of
					// the cache. getNames never returns it, but getIdqlDocument can still find it.
					SystemHealthLogger.log(
						"idql parse error",
						name,
						"Parse error in idql query '" + name + "'",
						null,
						application );
				}
			}
		}
	}
	
	/**
	 * The query is parsed again on each call. A missing or inaccessible document gives null, and a
	 * parse error is passed on to the caller.
	 */
	public DocumentFinder get( String name ) throws ParseException {
		Document doc = getIdqlDocument( name );
		if( doc != null ) {
			return Query.createFromIDQL( doc );
		} else {
			return null;
		}
	}
	
	public Document getIdqlDocument( String name ) {
		DocumentLink link = new DocumentLink( "Settings", "IDQLQuery",
				new Value( name ) );
		// Access control is turned off for this lookup, so the document is fetched without the
		// access check.
		link.setAccessControl( false );
		try {
			return application.getDocument( application.getClientId(), link,
					false );
		} catch( DataNotFoundException e ) {
			return null;
		} catch( AccessException e ) {
			return null;
		}
	}
	
	public void reload() {
		// A fresh set replaces the cache and the timestamp is reset to -1, so the next getNames
		// call reloads everything.
		cache = new StrictHashSet<>();
		idqlQueriesUpdateTimestamp = -1;
	}
	
	private class CacheKey extends SimpleCompoundKey {
				
		private static final long serialVersionUID = 1L;
		
		public CacheKey( boolean access, boolean userInput, String type,
				boolean showInMenu, String name ) {
			super( access, userInput, type, showInMenu, name );
		}
		
		public String getName() {
			// The name is the fifth key part, which is index 4 in the constructor order.
			return (String) get( 4 );
		}
		
	}
	
	public static IdqlQueryManager getInstance( Application application ) {
		// Returns the component registered with the application rather than creating a new
		// manager.
		return application.getComponentOfType(
			IdqlQueryManager.class );
	}

}
