/*
 * Caches every Report document across all clients in a map keyed by client id, document type,
 * system-report flag and name, and answers name lookups from that map. The map is built lazily by
 * check() on the first getNames call, using a query with all-clients access run on the container's
 * own component application. reload() drops the map so the next lookup rebuilds it, while
 * markDirty refreshes or removes a single entry only when the map already exists. Lookups first
 * filter keys with a compound matcher, then keep only reports the access manager rates at level 2
 * or above for the caller's user.
 */
package com.cyteto.v20.report;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ComponentApplication;
import com.cyteto.v20.application.components.OrderedReloadable;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.license.LicenseManager;
import com.cyteto.v20.multiclient.impl.AllClients;
import com.cyteto.v20.profiler.Profiler;
import com.cyteto.v20.report.container.ReportContainer;
import com.cyteto.v20.util.SimpleCompoundKey;
import com.cyteto.v20.util.collections.StrictHashMap;
import com.cyteto.v20.util.collections.StrictMap;
import com.cyteto.v20.util.match.CompoundMatcher;
import com.cyteto.v20.util.match.EqualityMatcher;
import com.cyteto.v20.util.match.Matcher;
import com.cyteto.v20.util.match.Matchers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SingletonReportContainer implements
		ReportContainer,
		ServerComponent,
		OrderedReloadable
{

	
	/**
	 * Key positions are client id, document type, system flag and name, in the order passed to
	 * super; getName reads position 3.
	 */
	private class CacheKey extends SimpleCompoundKey {
		
		
		private static final long serialVersionUID = -8664466079523055882L;

		
		public CacheKey( 
				String clientId, 
				String documentType, 
				boolean isSystemReport, 
				String name ) {
			super( clientId, documentType, isSystemReport, name );
		}
		
		
		public String getName() {
			return (String)get( 3 );
		}
		
	};
	
	
	
	/**
	 * Null until check() fills it and again after reload(); every read goes through check() first.
	 */
	private StrictMap<CacheKey, Document> cache;
	private Application application;
	private AccessManager accessManager;
	
	
	{
		// The container's own application, separate from the caller's, runs the report query and
		// loads; it also supplies the access manager.
		application = new ComponentApplication( "0" );
		accessManager = application.getAccessManager();
	}
	
	
	@Override
	public synchronized Collection<String> getNames( Application application ) {
		
		check();
		
		// Constrains the client id to the caller's; the second matcher accepts any value.
		Matcher<CacheKey> matcher = 
				new CompoundMatcher<CacheKey>( 
						new EqualityMatcher(application.getClientId()),
						Matchers.ALL
					);
			
		return getNames( matcher, application );
		
	}

	
	@Override
	public synchronized Collection<String> getNames( Application application, String documentType ) {
		
		check();
		
		// In develop licence mode system reports are listed as well; otherwise only keys whose
		// system flag is false match.
		Matcher<CacheKey> matcher = 
				new CompoundMatcher<CacheKey>( 
						new EqualityMatcher(application.getClientId()),
						new EqualityMatcher( documentType ),
						LicenseManager.isDevelop() ? 
								Matchers.ALL : 
								Matchers.equal( false )
					);
			
		return getNames( matcher, application );
		
	}
	
	
	private Collection<String> getNames( Matcher<CacheKey> matcher, Application application ) {
		
		// The transaction is made non-stoppable for the scan and made stoppable again once the
		// names are collected.
		application.currentTransaction().setStoppable( false );
		
		List<String> names = new ArrayList<>();
		Iterator<Map.Entry<CacheKey, ?>> matches = 
				(Iterator<Map.Entry<CacheKey, ?>>)(Iterator)
						matcher.findMatching( cache.nonstrict() );
		while ( matches.hasNext() ) {
			Map.Entry<CacheKey, ?> entry = matches.next();
			Document document = (Document)entry.getValue();
			// Access is checked against the caller's application and user, not the container's own
			// application.
			if ( accessManager.getAccess( 
					application, 
					application.getUser(), 
					document, 
					AccessContext.DEFAULT, 
					(byte)5, 
					null ) >= 2 )
			{
				names.add( entry.getKey().getName() );
			}
			
		};
		
		application.currentTransaction().setStoppable( true );
		
		return names;
		
	}
	
	
	private void check() {
		
		if ( cache == null ) {
			
			// The map is filled locally and assigned only at the end, so if the query fails the
			// cache stays null and the next call tries again.
			StrictMap<CacheKey, Document> map = new StrictHashMap<CacheKey, Document>();
			
			Query query = Query.create( false, "Report" );
			query.setClientAccess( AllClients.ALL_CLIENTS );
			CollectionDocument reports = 
					application.perform( query, "Reports" );
			
			for ( Document report : reports ) {
				
				String clientId = report.getClientId();
				String documentType = report.stringValue( "DocumentType" );
				String name = report.stringValue( "Name" );
				// A report without an IsSystemReport value counts as a non-system report.
				boolean isSystemReport = report.hasValue( "IsSystemReport" ) && report.booleanValue( "IsSystemReport" );
				
				map.put( new CacheKey(clientId, documentType, isSystemReport, name), report );
				
			}
			
			application.log( Profiler.createStats().toString() );
			
			cache = map;
			
		}
		
	}
	
	
	@Override
	public synchronized void markDirty( 
			String forClientId, 
			String name,
			String documentType,
			boolean isSystemReport ) {
		
		// With no cache there is nothing to patch, because the next check() reads everything
		// fresh.
		if ( cache != null ) {
			
			CacheKey key = new CacheKey(forClientId, documentType, isSystemReport, name);
			try {
				// The report is reloaded by its name as the link id; if it no longer exists, its
				// key is removed from the cache instead.
				DocumentLink link = new DocumentLink( "Reports", "Report", new Value(name) );
				Document document = application.load( forClientId, link );
				cache.put( key, document );
			} catch ( DataNotFoundException ex ) {
				cache.remove( key );
			}
			
		}
		
	}
	
	
	@Override
	public void reload() {
		// Not synchronized; it only clears the reference, and the next synchronized lookup
		// rebuilds the cache.
		cache = null;
	}
	
	
	@Override
	public int getOrder() {
		return 20000;
	}
	
	
}
