/*
 * Caches named value lists by client id and name, loading them from the "Collection" documents of
 * the datastore configured as "Collections". reload() clears the cache, reads every matching
 * document, keeps each one's Entries list, then reloads the registered ReloadableCollections and
 * puts them back. getCollection and has look for a shared entry (null client id) first, then the
 * client's own entry, using client "0" when multi-client collections are off. Datastore events on
 * "Collection" documents pass through checkReload, which replaces or removes single entries
 * without a full reload.
 */
package com.cyteto.v20.application;

import com.cyteto.v20.application.components.EnumCollection;
import com.cyteto.v20.application.components.OrderedReloadable;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.application.components.impl.ReloadableCollection;
import com.cyteto.v20.cache.DocumentPoolConfig;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreConfigs;
import com.cyteto.v20.datastore.DatastoreConfiguration;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.datastore.XMLDatastore;
import com.cyteto.v20.datastore.event.DatastoreEventManager;
import com.cyteto.v20.datastore.event.DatastoreListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.multiclient.ClientManagerConfig;
import com.cyteto.v20.multiclient.impl.AllClients;
import com.cyteto.v20.multiclient.impl.StandardClient;
import com.cyteto.v20.util.SimpleCompoundKey;
import com.cyteto.v20.util.collections.StrictHashMap;
import com.cyteto.v20.util.collections.StrictMap;

import java.util.Iterator;
import java.util.Map;

public class ServerCollectionManager
	implements ServerComponent, OrderedReloadable, DatastoreListener {

	
	
	/**
	 * A null client id marks a collection shared by all clients, which lookups try before any
	 * client entry.
	 */
	private StrictMap<CacheKey, ValueList> collections 
		= new StrictHashMap<CacheKey, ValueList>();
	/**
	 * Collections given to setCollection that are ReloadableCollections; reload() reloads each and
	 * puts it back, since clearing the cache drops them.
	 */
	private StrictMap<CacheKey, ReloadableCollection> reloadables
		= new StrictHashMap<CacheKey, ReloadableCollection>();
	
	/**
	 * Read again on every reload; when false, client ids are replaced by "0" in lookups.
	 */
	private boolean multiClient;
	

	
	
	public ServerCollectionManager() {
		this( true );
	}
	
	
	
	
	/**
	 * With load false the cache stays empty until reload() runs, but the listener is registered
	 * either way, so datastore events still reach checkReload.
	 */
	protected ServerCollectionManager( boolean load ) {
		
		if ( load ) reload();
		DatastoreEventManager.getInstance().addListener( this );
		
	}
	
	
	
	
	public synchronized void reload() {
		
		this.multiClient = ClientManagerConfig.getInstance().getMultiClientCollections();
		// Clearing first drops collections whose documents were deleted; the reloadables are put
		// back at the end.
		collections.clear();
		
		Query query = Query.create( false, "Collection" );
		if ( multiClient ) query.setClientAccess( AllClients.ALL_CLIENTS );
		else query.setClientAccess( StandardClient.STANDARD_CLIENT );
		
		DatastoreConfiguration datastoreConfig = DatastoreConfigs.get( "Collections" );
		XMLDatastore xmlDatastore = new XMLDatastore( 
			null, datastoreConfig, DocumentPoolConfig.getInstance(), StandardClient.STANDARD_CLIENT );
		QueryIterator iterator = new QueryIterator() {

			@Override
			public boolean iterate( Document document, boolean useAccessControl ) {
				
				String currentName = document.stringValue( "Name" );
				ValueList currentCollection = document.collectionValue( "Entries" );
				// Every list is unlinked before it enters the cache, as setCollection and
				// checkReload do too.
				currentCollection.unlink();
				// The key takes the document's own client id, so same-named collections of
				// different clients stay apart.
				collections.put( 
					new CacheKey( document.getClientId(), currentName ), currentCollection );
				return true;

			}
		
		};
		xmlDatastore.query( query, iterator );
		
		
		Iterator<Map.Entry<CacheKey, ReloadableCollection>> i
			= reloadables.entrySet().iterator();
		while ( i.hasNext() ) {
			Map.Entry<CacheKey, ReloadableCollection> entry = i.next();
			// Reloaded before it is put back, under the key it was registered with.
			entry.getValue().reload();
			entry.getValue().unlink();
			collections.put( entry.getKey(), entry.getValue() );
		}
		
		
	}
	
	
	
	
	/**
	 * Example: with multiClient false, getCollection("7", "Colors") tries (null, "Colors"), then
	 * ("0", "Colors"). A missing "Empty" collection is created empty and cached under the client
	 * key. The caller gets a new ValueList built from the cached one, not the cached instance.
	 */
	public synchronized ValueList getCollection( String clientId, String name ) {
		
		CacheKey key = new CacheKey( null, name );
		ValueList collection = collections.get( key );
		if ( collection == null ) {
			if ( ! multiClient ) clientId = "0";
			key = new CacheKey( clientId, name );
			collection = collections.get( key );
			if ( collection == null && name.equals( "Empty" ) ) {
				collection = new ValueList();
				collections.put( key, collection );
			}
		}
		else collection.unlink();
		return collection == null ? null : new ValueList( collection );

	}
		
	
	
	
	/**
	 * A ReloadableCollection also goes into reloadables, so reload() keeps it instead of dropping
	 * it.
	 */
	public synchronized void setCollection( String clientId, String name, ValueList data ) {
		
		data.unlink();
		collections.put( new CacheKey( clientId, name ), data );
		if ( data instanceof ReloadableCollection )
			reloadables.put( new CacheKey( clientId, name ), (ReloadableCollection) data );
		
	}

	
	
	
	/**
	 * A null client id makes the collection shared, so getCollection and has find it for every
	 * client.
	 */
	public synchronized void setCollection( String name, ValueList data ) {
		setCollection( null, name, data );
	}



	
	/**
	 * Uses the same lookup order as getCollection but does not create "Empty", so has(...,
	 * "Empty") is false until getCollection has cached it.
	 */
	public synchronized boolean has( String clientId, String name ) {
		
		CacheKey key = new CacheKey( null, name );
		if ( collections.containsKey( key ) ) return true;
		if ( ! multiClient ) clientId = "0";
		key = new CacheKey( clientId, name );
		return collections.containsKey( key );		

	}




	@Override
	public int getOrder() {
		return 1000;
	}
	
	
	
	
	private class CacheKey extends SimpleCompoundKey {
			
		public CacheKey( String clientId, String name ) {
			super( clientId, name );
		}
			
	}




	@Override
	public void wasChanged( Document document ) {
		checkReload( document, false );
	}
	
	
	
	
	@Override
	public void wasCreated( Document document ) {
		checkReload( document, false );
	}

	
	
	
	@Override
	public void wasDeleted( Document document ) {
		// Deletion removes the cached entry; creation and change replace it with the document's
		// current list.
		checkReload( document, true );
	}
	
	
	
	
	/**
	 * Only "Collection" documents in the datastore named "Collections" that have both Name and
	 * Entries affect the cache. The key uses the document's client id, and reloadables are left
	 * unchanged.
	 */
	private void checkReload( Document document, boolean remove ) {
		
		Datastore datastore = document.getDatastore();
		if ( datastore == null ) return;
		if ( ! datastore.getName().equals( "Collections" ) ) return;
		if ( ! document.getType().equals( "Collection" ) ) return;
		if ( ! document.has( "Entries" ) ) return;
		if ( ! document.has( "Name" ) ) return;
		String name = document.stringValue( "Name" );
		ValueList valueList = document.collectionValue( "Entries" );
		CacheKey key = new CacheKey( document.getClientId(), name );
		if ( remove ) collections.remove( key );
		else {
			valueList.unlink();
			collections.put( key, valueList );
		}
		
	}




	/**
	 * This convenience method gets collections instance using
	 * Server.getServer().getComponentOfType( ServerCollectionManager.class ).
	 */
	public static ServerCollectionManager getInstance() {
		return (ServerCollectionManager) 
			Server.getServer().getComponentOfType( ServerCollectionManager.class );
	}






	/**
	 * Creates a new enum collection with the enum type name as collection name and `add()`s
	 * it to the collection manager automatically.
	 */
	public void add( Class<? extends Enum<?>> enumType ) {
		
		// The name comes from the enum collection itself, and the collection is registered as
		// shared with a null client id.
		EnumCollection collection = new EnumCollection( this, enumType );
		setCollection( collection.getCollectionName(), collection );
		
	}






	/**
	 * Creates a new enum collection with provided name and enum type and `add()`s it to the collection manager
	 * automatically.
	 */
	public void add( String name, Class<? extends Enum<?>> enumType ) {
		
		EnumCollection collection = new EnumCollection( this, enumType );
		setCollection( name, collection );
		
	}







	/**
	 * Adds provided entry to collection having passed name and for provided client.
	 */
	public synchronized void addEntryToCollection( String clientId, String collectionName, Value newEntry ) {
		
		// The collection must already be cached under exactly this client id and name; there is no
		// shared or client "0" fallback here.
		CacheKey key = new CacheKey( clientId, collectionName );
		ValueList collection = collections.get( key );
		
		
		// Add to collection
		if ( ! collection.contains( newEntry ) ) collection.add( newEntry );
		
		// Also add to reloadables
		collection = reloadables.get( key );
		// setCollection stores the same object in both maps, so the contains check keeps the entry
		// from being added twice.
		if ( collection != null && ! collection.contains( newEntry ) ) collection.add( newEntry );
		
	}


	
	
	
}
