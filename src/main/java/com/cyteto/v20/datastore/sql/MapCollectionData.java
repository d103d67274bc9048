package com.cyteto.v20.datastore.sql;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the stored collection rows of a document by collection name, to compare them with the
 * current collections.
 */
public class MapCollectionData implements CollectionData {

	private final Map<String, List<CollectionEntry>> collections = new HashMap<String, List<CollectionEntry>>();

	/** Next sort index to hand out per collection: one above the highest stored or handed out. */
	private final Map<String, Integer> nextFreeIndex = new HashMap<String, Integer>();


	@Override
	public void addEntry( String collectionName, int sortIndex, Value value ) {
		List<CollectionEntry> entries = collections.get( collectionName );
		if ( entries == null ) {
			entries = new ArrayList<CollectionEntry>();
			collections.put( collectionName, entries );
		}
		entries.add( new CollectionEntry( value, sortIndex ) );
		Integer next = nextFreeIndex.get( collectionName );
		if ( next == null || next.intValue() <= sortIndex ) {
			nextFreeIndex.put( collectionName, sortIndex + 1 );
		}
	}


	/**
	 * Each value of the collection is matched with one stored entry of an equal value; stored
	 * entries left without a match are removed, values left without a match are added. A
	 * collection that only changed its order has no differences.
	 */
	public CollectionDiff getDiff( String collectionName, ValueList collection ) {
		CollectionDiff diff = new CollectionDiff();
		List<CollectionEntry> unmatched = new ArrayList<CollectionEntry>();
		List<CollectionEntry> stored = collections.get( collectionName );
		if ( stored != null ) {
			unmatched.addAll( stored );
		}
		if ( collection != null ) {
			for ( int i = 0; i < collection.size(); i++ ) {
				Value value = collection.get( i );
				CollectionEntry match = null;
				for ( CollectionEntry entry : unmatched ) {
					if ( entry.getValue().equals( value ) ) {
						match = entry;
						break;
					}
				}
				if ( match != null ) {
					unmatched.remove( match );
				}
				else {
					diff.add( new CollectionEntry( value, i ) );
				}
			}
		}
		for ( CollectionEntry entry : unmatched ) {
			diff.remove( entry );
		}
		return diff;
	}


	/**
	 * A sort index not used by the collection yet; every call hands out the next one.
	 */
	public int getNextFreeIndex( String collectionName ) {
		Integer next = nextFreeIndex.get( collectionName );
		int index = next == null ? 0 : next.intValue();
		nextFreeIndex.put( collectionName, index + 1 );
		return index;
	}

}
