package com.cyteto.v20.datastore.sql;

import com.cyteto.v20.document.Value;

/**
 * Receives the stored collection rows of a document.
 */
public interface CollectionData {

	/**
	 * @param collectionName Name of the collection field.
	 * @param sortIndex Stored sort index of the entry.
	 * @param value The entry.
	 */
	void addEntry( String collectionName, int sortIndex, Value value );

}
