package com.cyteto.v20.datastore.sql;

import com.cyteto.v20.document.Value;

/**
 * One stored entry of a collection: its value and its sort index.
 */
public class CollectionEntry {

	private final Value value;
	private final int index;

	public CollectionEntry( Value value, int index ) {
		this.value = value;
		this.index = index;
	}

	public Value getValue() {
		return value;
	}

	public int getIndex() {
		return index;
	}

}
