/*
 * Tracks timing for one named block through an array of per-marker statistics indexed by marker
 * number. mark switches timing from the active marker to another. stopImpl suspends the block
 * while remembering its active marker, and restart resumes that marker when Profiler returns to
 * this block.
 */
package com.cyteto.v20.profiler;

import java.util.HashMap;
import java.util.Map;

public class CodeBlock {
	
	
	private final CodeMarkerStats[] markers;
	private final String name;
	private CodeMarkerStats currentMarker;
	private CodeMarkerStats restartable;
	
	
	public CodeBlock( String name ) {
		this( name, Profiler.defaultNumberOfMarkers );
	}



	public CodeBlock( String name, int numberOfMarkers ) {
		super();
		this.name = name;
		this.markers = new CodeMarkerStats[numberOfMarkers];
	}
	
	
	public void mark( int markerNumber ) {
		stopCurrent();
		// A marker number outside 0 to numberOfMarkers - 1 throws ArrayIndexOutOfBoundsException.
		currentMarker = markers[markerNumber];
		if ( currentMarker == null ) {
			// A new CodeMarkerStats starts itself in its constructor, so only a reused marker
			// needs start.
			currentMarker = new CodeMarkerStats( name,
					markerNumber );
			markers[markerNumber] = currentMarker;
		}
		else {
			currentMarker.start();
		}
	}
	
	
	private void stopCurrent() {
		if ( currentMarker != null ) {
			currentMarker.stop();
			currentMarker = null;
		}
	}
	


	public void stop() {
		Profiler.stop( this );
	}
	
	
	protected void stopImpl() {
		// Saved before stopCurrent clears currentMarker, so restart can continue the same marker.
		restartable = currentMarker;
		stopCurrent();
	}



	public void restart() {
		if ( restartable != null ) {
			currentMarker = restartable;
			currentMarker.restart();
		}
	}
	
	
	public Map<Integer,CodeMarkerStats> getStats() {
		Map<Integer, CodeMarkerStats> stats = new HashMap<Integer, CodeMarkerStats>();
		for ( int i = 0; i < markers.length; i ++ ) {
			CodeMarkerStats codeMarkerStats = markers[i];
			if ( codeMarkerStats != null ) {
				stats.put( i , codeMarkerStats );
			}
		}
		return stats;
	}
	
	
	@Override
	public String toString() {
		return name;
	}
	
	
	/**
	 * Return the report for all code blocks in readable format.
	 * 
	 * @return report including all code blocks
	 */
	public String report() {
		return Profiler.report();
	}
	

}
