package com.cyteto.v20.datastore.views;

import com.cyteto.v20.access.LoadedDocument;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;

import java.util.Set;

/**
 * Serves the compound documents of a datastore: documents that are not stored themselves but
 * built from base documents, and whose view fields are calculated from them. A datastore hands
 * the documents of the types it handles to this service instead of its own store.
 */
public interface DataViewService {


	CompoundSpecFactory.CompoundSpec getCompoundSpec( String documentType );


	boolean handles( Document document );


	boolean handles( DocumentLink documentLink );


	boolean hasCalculatedFields( Document document );


	/**
	 * Recalculates the view fields; true if the document has any.
	 */
	boolean calculateViewFields( Document document );


	void clearViewFields( Document document );


	/**
	 * The query the store runs instead: a query on a compound type becomes one on its base type.
	 */
	Query beforeQuery( Query query );


	/**
	 * Turns the base documents found for a compound query into the compound documents that the
	 * original query matches.
	 */
	CollectionDocument afterQuery( Query query, CollectionDocument result );


	void load( Document document ) throws DataNotFoundException;


	LoadedDocument load( DocumentLink documentLink ) throws DataNotFoundException;


	void insert( Document document ) throws DatastoreException;


	void update( Document document, Set<String> changedFields ) throws DatastoreException;


	void delete( Document document ) throws DatastoreException;


}
