package com.cyteto.v20.datastore.sql;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

/**
 * Adds the stored collection rows to the collection fields of a document, in the order they are
 * read.
 */
public class DocumentCollectionData implements CollectionData {

	private final Document document;

	public DocumentCollectionData( Document document ) {
		this.document = document;
	}

	@Override
	public void addEntry( String collectionName, int sortIndex, Value value ) {
		ValueList collection = document.getValue( collectionName ).collectionValue();
		if ( collection != null ) {
			collection.add( value );
		}
	}

}
