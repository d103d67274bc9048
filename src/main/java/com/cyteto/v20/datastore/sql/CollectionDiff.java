package com.cyteto.v20.datastore.sql;

import java.util.ArrayList;
import java.util.List;

/**
 * The differences between the stored entries of a collection and its current values: stored
 * entries to delete and values to insert.
 */
public class CollectionDiff {

	private final List<CollectionEntry> removed = new ArrayList<CollectionEntry>();
	private final List<CollectionEntry> added = new ArrayList<CollectionEntry>();

	void remove( CollectionEntry entry ) {
		removed.add( entry );
	}

	void add( CollectionEntry entry ) {
		added.add( entry );
	}

	/**
	 * Stored entries (with their stored index) that are no longer in the collection.
	 */
	public List<CollectionEntry> getRemoved() {
		return removed;
	}

	/**
	 * Values of the collection that are not stored yet (with their position in the collection).
	 */
	public List<CollectionEntry> getAdded() {
		return added;
	}

}
