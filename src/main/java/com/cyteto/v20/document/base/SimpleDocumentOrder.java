/*
 * Holds an ordered list of sort criteria, each a field name with an ascending flag and a
 * case-sensitivity flag, appended by addField and read back by index. equals compares position by
 * position against any DocumentOrder through its index getters, so two orders match only when they
 * hold the same fields in the same sequence.
 */
package com.cyteto.v20.document.base;

import com.cyteto.v20.document.DocumentOrder;

import java.util.ArrayList;
import java.util.List;

public class SimpleDocumentOrder implements DocumentOrder {
	
	
	
	/**
	 * Entries are kept in the order they were added, so index 0 is the first sort criterion.
	 */
	private final List fields = new ArrayList();
	
	
	
	public void addField( 
		String field, boolean ascending, boolean caseSensitive ) {
		fields.add(new Entry(field, ascending, caseSensitive));
	}
	
	
	
	public int size() {
		return fields.size();
	}



	public String getField( int index ) {
		return ((Entry)fields.get(index)).field;
	}



	public boolean getAcending( int index ) {
		return ((Entry)fields.get(index)).ascending;
	}



	public boolean getCaseSensitive( int index ) {
		return ((Entry)fields.get(index)).caseSensitive;
	}

	
	
	/**
	 * Returns false at once on differing sizes, then at the first index where the name, direction
	 * or case flag differ; names are compared with equals, so field names are case-sensitive here.
	 */
	public boolean equals( DocumentOrder other ){
		
		// Different lengths -> return immediately
		if ( size() != other.size() ) {
			return false;
		}

		// Each parameter must be equal
		for ( int i=0; i<size(); i++ ) {
			Entry e = (Entry)fields.get(i);
			if ( (!e.field.equals(other.getField(i))) ||
			     (e.ascending != other.getAcending(i)) ||
			     (e.caseSensitive != other.getCaseSensitive(i)) ) {
			    return false; 
			}
		}
		
		// Everything is equal so far
		return true;
	}
	
	
	
	public int compare( Object o1, Object o2 ){
		throw new RuntimeException("Not yet implemented");
	} 
	
	
	

	private static class Entry {
		
		private final String field;
		private final boolean ascending;
		private final boolean caseSensitive;
		
		public Entry( String field, boolean ascending, boolean caseSensitive ) {
			this.field = field;
			this.ascending = ascending;
			this.caseSensitive = caseSensitive;
		}
		
	}
	
	
	

}
