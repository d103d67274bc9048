/*
 * Exposes one block's marker statistics keyed by marker number; iterating yields the marker
 * numbers, and get or getAll reach the CodeMarkerStats objects themselves.
 */
package com.cyteto.v20.profiler;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CodeBlockStats implements Iterable<Integer> {

	Map<Integer, CodeMarkerStats> markerStats = new HashMap<Integer, CodeMarkerStats>();
	
	
	public CodeBlockStats( Map<Integer, CodeMarkerStats> markerStats ) {
		// Uses the given map directly without copying it.
		this.markerStats = markerStats;
	}
	
	
	public int size() {
		return markerStats.size();
	}
	
	
	@Override
	public Iterator<Integer> iterator() {
		return markerStats.keySet().iterator();
	}
	
	
	public CodeMarkerStats get( int markerId ) {
		return markerStats.get( markerId );
	}
	
	public Collection<CodeMarkerStats> getAll() {
		return markerStats.values();
	}
	
	

}
