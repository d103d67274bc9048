/*
 * Holds the cells of one report row during generation, keyed by report column index, together with
 * the row's position in the input.
 */
package com.cyteto.v20.report.stream;

import com.cyteto.v20.report.ReportCell;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * row used internally only during report generation
 * 
 */
public class Row implements Iterable<ReportCell> {
	
	/**
	 * Sparse map: FileStream stores only visible columns, so get returns null for any other index.
	 */
	private Map<Integer, ReportCell> cells = new HashMap<>();
	
	private int originalIndex;
	
	public Row( int originalIndex ) {
		this.originalIndex = originalIndex;
	}

	public void set( int index, ReportCell cell ) {
		cells.put( index, cell );
	}
	
	public ReportCell get( int index ) {
		return cells.get( index );
	}
	
	@Override
	public String toString() {
		
		String result = "\nRow " + originalIndex + ":";
		
		String sep = " ";
				
		for( ReportCell cell : cells.values() ) {
			result += sep + cell.getValue();
			sep = ", ";
		}
		
		return result;
	}

	/**
	 * Follows HashMap order, which is not guaranteed to be column order.
	 */
	@Override
	public Iterator<ReportCell> iterator() {
		return cells.values().iterator();
	}

	
	public int getOriginalIndex() {
		return originalIndex;
	}
	
}
