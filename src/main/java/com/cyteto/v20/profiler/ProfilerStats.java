/*
 * Renders a table of every marker across all blocks, busiest first. Each row has a time bar, the
 * duration and its share of the summed marker time, plus a call-count bar, and a sum row follows.
 * toString makes two passes. The first totals the figures and finds the maxima and the longest
 * marker name. The second builds one row per marker whose share reaches
 * Profiler.minShareToDisplay.
 */
package com.cyteto.v20.profiler;

import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.text.TextProgressBar;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

public class ProfilerStats {

	
	private final long startMillis;
	private final long endMillis;
	private final Map<String, CodeBlockStats> allCodeBlockStats;
	private final NumberFormat counterFormat;
	
	/**
	 * Static and shared by every instance; toString sets their progress for each row.
	 */
	private static final TextProgressBar timeBar = new TextProgressBar( 20 );
	private static final TextProgressBar countBar = new TextProgressBar( 20 );

	static {
		timeBar.setFull( '=' );
		timeBar.setArrow( '=' );
		timeBar.setEmpty( ' ' );
		timeBar.setShowBrackets( true );
		countBar.setFull( '-' );
		countBar.setArrow( '-' );
		countBar.setEmpty( ' ' );
		countBar.setShowBrackets( true );
	}
	
	
	public ProfilerStats(
			Map<String, CodeBlockStats> allCodeBlockStats,
			long startMillis,
			long endMillis ) {
		super();
		this.allCodeBlockStats = allCodeBlockStats;
		this.startMillis = startMillis;
		this.endMillis = endMillis;
		this.counterFormat = new DecimalFormat( "###,###" );
	}
	
	
	public Iterable<String> getCodeBlockNames() {
		return allCodeBlockStats.keySet();
	}
	
	
	public CodeBlockStats getCodeBlockStats( String name ) {
		return allCodeBlockStats.get( name );
	}
	
	
	@Override
	public String toString() {
		long sumTime = 0;
		long sumCount = 0;
		long maxTime = 0;
		long maxCount = 0;
		int maxNameLength = 0;
		for ( CodeBlockStats codeBlockStats : allCodeBlockStats.values() ) {
			for ( Integer markerId : codeBlockStats ) {
				CodeMarkerStats codeMarkerStats = codeBlockStats.get( markerId );
				long runtimeMillis = codeMarkerStats.getRuntimeMillis();
				long callCount = codeMarkerStats.getCallCount();
				String markerName = codeMarkerStats.getName();
				sumTime += runtimeMillis;
				sumCount += callCount;
				maxTime = Math.max( runtimeMillis, maxTime );
				maxCount = Math.max( callCount, maxCount );
				maxNameLength = Math.max( maxNameLength, markerName.length() );
			}
		}
		List<String> columns = new ArrayList<String>();
		columns.add( "Point" );
		columns.add( "Time" );
		columns.add( "Calls" );
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		// Reverse natural order puts the highest runtime first; equal runtimes then fall into
		// ascending name order.
		SortedSet<CodeMarkerStats> markersByTime = new TreeSet<CodeMarkerStats>( Collections.reverseOrder() );
		for ( CodeBlockStats codeBlockStats : allCodeBlockStats.values() ) {
			markersByTime.addAll( codeBlockStats.getAll() );
		}
		for ( CodeMarkerStats markerStats : markersByTime ) {
			// If sumTime is 0, every share is NaN, which fails the threshold test, so no marker
			// rows appear.
			double timeShare = ( (double)markerStats.runtimeMillis ) / sumTime;
			// The threshold is in percent: a setting of 5 hides markers below 5% of the summed
			// time.
			if ( timeShare * 100. >= Profiler.minShareToDisplay ) {
				// Pads with spaces then cuts to the longest name's length, so names line up; with
				// a longest length of 10, "a-0" gets seven trailing spaces.
				String name = ( markerStats.getName() + StringUtils.repeat( " ", maxNameLength + 2 ) ).substring( 0, maxNameLength ); 
				// Bars are relative to the largest marker, not the total: 50 ms against a maximum
				// of 200 ms draws 25%.
				timeBar.setProgressPercent( 100.  * markerStats.runtimeMillis / maxTime );
				countBar.setProgressPercent( 100.  * markerStats.callCount / maxCount );
				Map<String, String> row = new HashMap<String, String>();
				row.put( "Point", name );
				row.put( "Time", timeBar + " " + DateUtils.humanReadableDuration(
						markerStats.runtimeMillis ) + " " + (int)( timeShare * 100. ) + "%"  );
				row.put( "Calls", countBar + " " + counterFormat.format( markerStats.callCount ) );
				rows.add( row );
			}
		}
		// Wall time from the first Profiler.start to createStats, which also covers time outside
		// any marker.
		long totalTime = endMillis - startMillis;
		// An empty row separates the marker rows from the sum.
		rows.add( new HashMap<String, String>() );
		Map<String, String> row = new HashMap<String, String>();
		row.put( "Point", "Sum" );
		row.put( "Time", StringUtils.repeat(
				" ", 22 ) + " " + DateUtils.humanReadableDuration(
				sumTime ) );
		row.put( "Calls", StringUtils.repeat(
				" ", 22 ) + " " + counterFormat.format(
				sumCount ) );
		rows.add( row );
		return "\n"
				+ "--- [Profiler Stats] --------------------------------------------------------------------------------\n"
				+ "Total time since start: " + DateUtils.humanReadableDuration( totalTime ) + "\n"
				+ "-----------------------------------------------------------------------------------------------------\n"
				+ StringUtils.printTable( columns, rows, " " ) + "\n"
				+ "-----------------------------------------------------------------------------------------------------";
	}
	

}
