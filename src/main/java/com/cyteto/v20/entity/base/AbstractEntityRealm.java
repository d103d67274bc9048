/*
 * Looks up entities by querying a datastore, chosen by name, for the document of the asked type
 * whose Name field equals the given name, and wraps each found document with the subclass's
 * create. Entities can also be loaded directly from a document link. The datastore is fetched from
 * the server's DatastoreContainer on every call.
 */
package com.cyteto.v20.entity.base;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreContainer;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.entity.EntityAddress;
import com.cyteto.v20.entity.EntityRealm;

/**
 * A realm whose entities are the documents of one datastore, found by their field "Name" and
 * wrapped by {@link #create(Document)}.
 */
public abstract class AbstractEntityRealm implements EntityRealm {

	private final String datastoreName;


	protected AbstractEntityRealm( String datastoreName ) {
		this.datastoreName = datastoreName;
	}


	/**
	 * The entity of a document of this realm.
	 */
	protected abstract AbstractEntityImpl create( Document document );


	@Override
	public AbstractEntityImpl find( String clientId, EntityAddress address ) {
		// The address only supplies the type and name; the three-argument find does the work.
		return find( clientId, address.getRealmType(), address.getName() );
	}


	@Override
	public AbstractEntityImpl find( String clientId, String realmType, String name ) {
		Query query = Query.create( false, realmType );
		query.setClientId( clientId );
		// The match is exact equality on the field "Name"; this matches the name parameter to the
		// Name field.
		query.add( "Name", "=", new Value( name ) );
		CollectionDocument result = getDatastore().query( query );
		// No match gives null; if several documents match, only the first is used.
		if ( result == null || result.size() == 0 ) {
			return null;
		}
		Document document = result.getDocument( 0 );
		return document == null ? null : create( document );
	}


	/**
	 * The entity of the linked document.
	 */
	public AbstractEntityImpl load( DocumentLink link ) throws DataNotFoundException {
		try {
			// The loaded document is passed straight to create, so the subclass decides what
			// entity it becomes.
			return create( getDatastore().load( null, link ).getDocument() );
		} catch ( AccessException ex ) {
			// An access refusal is reported as a missing link, so callers only deal with
			// DataNotFoundException.
			throw new DataNotFoundException( link );
		}
	}


	private Datastore getDatastore() {
		// The datastore is looked up by name each time rather than held in a field.
		return Server.getServer().getComponentOfType( DatastoreContainer.class ).get( datastoreName );
	}

}
