/*
 * Holds an ordered list of integer column indexes for sorting, built from varargs or a
 * comma-separated string, which can be iterated and printed back in the same comma form. add
 * rejects an index whose value or negation is already present.
 */
package com.cyteto.v20.tablestream;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SortIndex
			implements Iterable<Integer>
{


	private List<Integer> indexes = new ArrayList<>();


	public SortIndex( int... columnSort ) {
		for( int index : columnSort ) {
			add( index );
		}
	}


	public SortIndex( int columnSort ) {
		indexes.add( columnSort );
	}


	/**
	 * @param value Values separated by a comma.
	 */
	public static SortIndex fromString( String value ) {
		SortIndex sortIndex = new SortIndex();
		for( String entry : value.split( "," ) ) {
			// Integer.parseInt rejects spaces and blanks, so "1, 2" or an empty string throws,
			// while "1,-2" gives 1 and -2.
			int index = Integer.parseInt( entry );
			sortIndex.add( index );
		}
		return sortIndex;
	}


	public void add( int index ) {
		// Checking the negation too means 3 and -3 count as the same column, so adding -3 after 3
		// throws.
		int neg = -index;
		if( indexes.contains( index ) || indexes.contains( neg ) )
			throw new RuntimeException( "Duplicate index: " + index + " in sort index " + this );
		indexes.add( index );
	}


	@Override
	public String toString() {
		String result = "";
		String sep = "";
		for( Integer index : indexes ) {
			result += sep + index;
			sep = ",";
		}
		return result;
	}


	@Override
	public Iterator<Integer> iterator() {
		return indexes.iterator();
	}


}
