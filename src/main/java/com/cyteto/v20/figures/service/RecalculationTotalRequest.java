/*
 * Tracks the whole figure recalculation across all tasks. It counts tasks and figures in the
 * synchronized countTasks and finishTask, and the figure counters are long. Unlike the per-name
 * request it writes nothing while work is in progress. Once log() has been called, it writes a
 * single summary when the finished count equals the registered total: a status line, a separator,
 * a completion note and the profiler's figure info.
 */
package com.cyteto.v20.figures.service;

import com.cyteto.v20.util.StringUtils;

import org.apache.log4j.Logger;

public class RecalculationTotalRequest {
	
	private long start        = System.currentTimeMillis();
	private FigureProfiler figureProfiler;
	
	private int checked       = 0;
	private int total         = 0;

	private long checkedFigures    = 0;
	private long totalFigures      = 0;
	
	private boolean log = false;
	
	/**
	 * The profiler is created here and handed out through getFigureProfiler, so the figure info
	 * logged at the end is whatever callers recorded into it.
	 */
	public RecalculationTotalRequest() {
		figureProfiler = new FigureProfiler();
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
			// Every countTasks call must come before finishing reaches the total. If checked
			// catches up with a total that is still growing, the summary is written at that
			// intermediate point.
			if( checked == total ) {
				logger.info( getMessage() );
				logger.info( "======================================================================================================================================================\n" );
				logger.info( "finished figure recalculation" );
				// The profiler report is framed by newlines so it starts on its own line in the
				// log.
				logger.info( '\n' + figureProfiler.getFigureInfo() + '\n' );
			}
		}
		
	}
	
	public void log() {
		log = true;
	}	
	
	private String getMessage() {
		
		// Same breakdown as the per-name request: 59 s elapsed gives just "59 s", and 3600 s gives
		// "1 h 0 s".
		long duration = ( System.currentTimeMillis() - start ) / 1000;
		int seconds   = (int)duration % 60;
		int minutes   = (int) ( ( duration / 60.0 ) % 60.0 );
		int hours     = (int) ( duration / 60.0 / 60.0 );
		
		String secondsText     =   seconds + " s";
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
			.append( StringUtils.expand( "total", 21 ) )
			.append( checkedFiguresText )
			.append( " of " )
			.append( totalFiguresText )
			.append( " figures in " )
			.append( checkedText )
			.append( " of " )
			.append( totalText )
			.append( " documents " );
		
		return sb.toString();
		
	}

	public FigureProfiler getFigureProfiler() {
		return figureProfiler;
	}
		
}
