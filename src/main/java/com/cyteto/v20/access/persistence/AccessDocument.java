package com.cyteto.v20.access.persistence;

import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.UpdateHints;
import com.cyteto.v20.document.Document;

/**
 * Base of the documents that store users and groups. Built from an object in order to write it
 * (the document is then created from the object on first use), or from a stored document in order
 * to read one.
 */
public abstract class AccessDocument {
	
	
	protected Datastore datastore;
	
	protected Document document;
	
	
	
	protected AccessDocument( Datastore datastore ) {
		this.datastore = datastore;
	}
	
	
	
	protected AccessDocument( Document document ) {
		this.document = document;
		this.datastore = document.getDatastore();
	}
	
	
	
	/**
	 * Builds the document from the object to be written.
	 */
	protected abstract Document createDocument();
	
	
	
	/**
	 * Created once and cached, so after insert it holds the values the datastore assigned.
	 */
	public Document getDocument() {
		if ( document == null ) {
			document = createDocument();
		}
		return document;
	}
	
	
	
	public void insert() throws DatastoreException {
		datastore.insert( getDocument() );
	}
	
	
	
	/**
	 * Only the fields marked as changed are written.
	 */
	public void update() throws DatastoreException {
		datastore.update( getDocument(), UpdateHints.CHANGED_ONLY );
	}
	
	
	
	public void delete() throws DatastoreException {
		datastore.delete( getDocument(), null );
	}

}
