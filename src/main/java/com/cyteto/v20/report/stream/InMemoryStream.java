/*
 * Keeps report rows in a TreeSet ordered by RowComparator and returns them in that order.
 */
package com.cyteto.v20.report.stream;

import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.report.SortColumns;

import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

public class InMemoryStream implements Stream {

	/**
	 * The constructor replaces this set. Rows that compare as equal, meaning the same sort values
	 * and the same original index, are kept only once.
	 */
	SortedSet<Row> sorted = new TreeSet<>( );
	
	private Iterator<Row> iterator;
	
	public InMemoryStream( SortColumns sorting, Translator translator ) {
		sorted = new TreeSet<>( new RowComparator( sorting, translator ) );
	}
	
	@Override
	public void add(Row row) {
		sorted.add( row );
	}

	@Override
	public boolean hasNext() {
		return getIterator().hasNext();
	}

	@Override
	public Row next() {
		return getIterator().next();
	}

	/**
	 * Created on the first read; a row added after that makes the TreeSet iterator fail.
	 */
	private Iterator<Row> getIterator() {
		
		if( iterator == null ) {
			iterator = sorted.iterator();
		}
		
		return iterator;
	}

	@Override
	public void cleanup() {
	}
	

}
