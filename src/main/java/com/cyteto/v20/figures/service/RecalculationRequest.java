/*
 * Tracks the progress of one named figure recalculation. Callers register each task's figure count
 * with countTasks and report each completed task with finishTask; both are synchronized, so
 * concurrent callers keep the counters consistent. After log() has been called, finishTask writes
 * a progress line to the "usage" logger every logCount finished tasks, and again with a separator
 * line when the finished count reaches the registered total. Each line reports the time elapsed
 * since construction, the figure and document counters, and a progress bar. The figure names
 * gathered by addFigures and the FigureProfiler are only held here for callers to read.
 */
package com.cyteto.v20.figures.service;

import com.cyteto.v20.util.StringUtils;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class RecalculationRequest {

	/**
	 * Captured at construction, so getMessage reports time since this request was created, not
	 * since the first task started.
	 */
	private long start        = System.currentTimeMillis();
	private String name;
	private FigureProfiler figureProfiler;
	private int logCount      = 0;
	
	private int checked       = 0;
	private int total         = 0;
	
	private int checkedFigures = 0;
	private int totalFigures   = 0;
	
	private boolean log = false;
	
	private Set<String> figures = new HashSet<String>();
	private int figureCount = 0;
	
	public RecalculationRequest( String name, int logCount ) {
		this.name = name;
		this.logCount = logCount;
		figureProfiler = new FigureProfiler();
	}
	
	public void addFigures( Set<String> fieldNames ) {
		figures.addAll( fieldNames );
		// The count grows by every name passed, duplicates included, while the set keeps each name
		// once; adding {a, b} and then {b} leaves a set of size 2 and figureCount 3.
		figureCount += fieldNames.size();
	}
	
	public Set<String> getFigures() {
		return figures;
	}
	
	public int getFigureCount() {
		return figureCount;
	}
	
	public synchronized void countTasks( int figureCount ) {
		total++;
		totalFigures += figureCount;
	}
	
	public synchronized void finishTask( int figureCount ) {
		
		checked++;
		checkedFigures += figureCount;
		
		if( log ) {
			
			Logger logger = Logger.getLogger( "usage" );
			
			// logCount must be non-zero here, because the modulo by 0 throws ArithmeticException.
			if( checked % logCount == 0 ) {
				logger.info( getMessage() );
			}

			// When the last task also falls on a multiple of logCount, the same message is logged
			// twice, once by each branch.
			if( checked == total ) {
				logger.info( getMessage() );
				logger.info( "------------------------------------------------------------------------------------------------------------------------------------------------------\n" );
			}
			
		}
		
	}
			
	
	public void log() {
		log = true;
	}	
	
	private String getMessage() {
		
		// Whole seconds since start, split into parts: 3725 s gives seconds 3725 % 60 = 5, minutes
		// (3725 / 60.0) % 60 = 2.08 truncated to 2, and hours 1.03 truncated to 1.
		long duration = ( System.currentTimeMillis() - start ) / 1000;
		int seconds   = (int)duration % 60;
		int minutes   = (int) ( ( duration / 60.0 ) % 60.0 );
		int hours     = (int) ( duration / 60.0 / 60.0 );
		
		String secondsText     =   seconds + " s";
		// Hours and minutes are dropped when zero, so 45 s reads "45 s" and 3725 s reads "1 h 2
		// min 5 s".
		String minutesText     = ( minutes > 0 ? minutes + " min " : "" );
		String hoursText       = ( hours   > 0 ? hours   + " h "   : "" );
		
		String time = StringUtils.expand( hoursText + minutesText + secondsText                      ,  17 );
		String checkedText        = StringUtils.expand( Long.toString( checked )                    ,   8 );
		String totalText          = StringUtils.expand( Long.toString( total )                      ,   8 );
		String checkedFiguresText = StringUtils.expand( Long.toString( checkedFigures )             ,   9 );
		String totalFiguresText   = StringUtils.expand( Long.toString( totalFigures )               ,   8 );
		
		StringBuilder sb = new StringBuilder();
		
		sb.append( "figure recalculation " )
			.append( time )
			.append( StringUtils.expand( name, 21 ) )
			.append( checkedFiguresText )
			.append( " of " )
			.append( totalFiguresText )
			.append( " figures in " )
			.append( checkedText )
			.append( " of " )
			.append( totalText )
			.append( " documents " )
			.append( StringUtils.progressBar( checkedFigures, totalFigures, 20 ) );
		
		return sb.toString();
		
	}

	public FigureProfiler getFigureProfiler() {
		return figureProfiler;
	}	
	
}
