package com.cyteto.v20.profiler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Profiles one transaction of a session: how often and how long each profile point was entered,
 * and in detail mode the details of each use. Entered points form a stack, so time spent in a
 * nested point also counts for the points around it.
 */
public class LiveProfiler {

	/**
	 * Details kept per profile point in detail mode, so a long transaction cannot fill the memory.
	 */
	private static final int MAX_DETAILS = 100;

	private final long startTime;
	/**
	 * -1 while running.
	 */
	private long stopTime = -1;
	private boolean detailMode;
	private final List<Entry> stack = new ArrayList<>();
	/**
	 * Statistics by point and custom index, in the order the points were first entered.
	 */
	private final Map<String, Stats> stats = new LinkedHashMap<>();
	private final List<Marker> markers = new ArrayList<>();


	/**
	 * @param startTime the start of the transaction, in milliseconds
	 */
	public LiveProfiler( long startTime ) {
		this.startTime = startTime;
	}


	/**
	 * In detail mode every use of a point is listed with its extra information and time.
	 */
	public synchronized void setDetailMode( boolean detailMode ) {
		this.detailMode = detailMode;
	}


	/**
	 * @return the level before entering, to be passed to {@link #leave(int)}
	 */
	public synchronized int enter( ProfilePoint profilePoint, int customIndex, Object extra ) {
		int level = stack.size();
		stack.add( new Entry( profilePoint, customIndex, extra, System.currentTimeMillis() ) );
		return level;
	}


	/**
	 * Leaves every point entered at or above the level, so a point left out by an exception is
	 * closed too. A negative level does nothing.
	 */
	public synchronized void leave( int level ) {
		leave( level, System.currentTimeMillis() );
	}


	private void leave( int level, long timestamp ) {
		if ( level < 0 ) {
			return;
		}
		while ( stack.size() > level ) {
			Entry entry = stack.remove( stack.size() - 1 );
			String key = entry.profilePoint + ( entry.customIndex != 0 ? "-" + entry.customIndex : "" );
			Stats s = stats.get( key );
			if ( s == null ) {
				s = new Stats( key );
				stats.put( key, s );
			}
			long duration = timestamp - entry.start;
			s.count++;
			s.time += duration;
			if ( detailMode && entry.extra != null && s.details.size() < MAX_DETAILS ) {
				s.details.add( duration + " ms: " + entry.extra );
			}
		}
	}


	/**
	 * Leaves all points and ends the profile at the given time.
	 */
	public synchronized void stopAll( long timestamp ) {
		leave( 0, timestamp );
		stopTime = timestamp;
	}


	/**
	 * Milliseconds from the start to the stop, or to now while running.
	 */
	public synchronized long getStartStopTime() {
		return ( stopTime < 0 ? System.currentTimeMillis() : stopTime ) - startTime;
	}


	/**
	 * Records a named point in time.
	 */
	public synchronized Marker createMarker( String name ) {
		Marker marker = new Marker( name, System.currentTimeMillis() - startTime );
		markers.add( marker );
		return marker;
	}


	/**
	 * The statistics as text: the header, the total time, one line per point with its count, time
	 * and share of the total, and the markers.
	 *
	 * @param leaveAll leave all entered points first, so running points are counted too
	 * @param html escape the text and break lines with &lt;br&gt;
	 */
	public synchronized String getStatus( String header, boolean leaveAll, boolean html ) {
		if ( leaveAll ) {
			leave( 0 );
		}
		long total = getStartStopTime();
		List<String> lines = new ArrayList<>();
		lines.add( header );
		lines.add( "Total: " + total + " ms" );
		for ( Stats s : stats.values() ) {
			long share = total > 0 ? s.time * 100 / total : 0;
			lines.add( s.name + ": " + s.count + " x, " + s.time + " ms, " + share + " %" );
			for ( String detail : s.details ) {
				lines.add( "    " + detail );
			}
		}
		for ( Marker marker : markers ) {
			lines.add( "Marker " + marker.getName() + " at " + marker.getOffset() + " ms" );
		}
		StringBuilder ret = new StringBuilder();
		for ( String line : lines ) {
			if ( html ) {
				ret.append( StringEscapeUtils.escapeHtml4( line ) ).append( "<br>" );
			} else {
				ret.append( line ).append( '\n' );
			}
		}
		return ret.toString();
	}


	private static class Entry {

		final ProfilePoint profilePoint;
		final int customIndex;
		final Object extra;
		final long start;

		Entry( ProfilePoint profilePoint, int customIndex, Object extra, long start ) {
			this.profilePoint = profilePoint;
			this.customIndex = customIndex;
			this.extra = extra;
			this.start = start;
		}
	}


	private static class Stats {

		final String name;
		long count;
		long time;
		final List<String> details = new ArrayList<>();

		Stats( String name ) {
			this.name = name;
		}
	}

}
