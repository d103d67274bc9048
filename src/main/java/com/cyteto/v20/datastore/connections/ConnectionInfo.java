/*
 * Records one connection checkout: name, owning thread, start and end times in epoch milliseconds,
 * usage label and optional stack dump. log writes these fields as a readable block at fatal level.
 * ConnectionLog creates an instance on checkout and sets the end time on return.
 */
package com.cyteto.v20.datastore.connections;

import com.cyteto.v20.log.Logger;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.time.DurationUtils;

import java.time.temporal.ChronoUnit;

/**
 * Holds information about a connection.
 *
 */
public class ConnectionInfo {
	
	/**
	 * Printed in place of a stack trace when none was captured because capture was switched off.
	 */
	private final static String NO_STACK_MSG = 
			"No stack trace, because com.cyteto.sql.connectionStackTraces is false.";

	private String name;
	
	/**
	 * Boxed so that null can mean "not set"; end stays null while the connection is still checked
	 * out.
	 */
	private Long start;
	private Long end;
	
	private long threadId;
	private String threadState;
	
	private String usage;
	
	private String stack;


	/**
	 * Print info to log.
	 * 
	 * @param log Logger to use
	 * @param now Current time
	 * @param stackTraceActive Whether stack traces are collected
	 */
	public void log( Logger log, long now, boolean stackTraceActive ) {
		
		log.fatal( "Connection  : " + name );
		log.fatal( "Thread      : " + threadId + " - [" + 
			( threadState == null ? "undefined state" : threadState ) + "]" );
		log.fatal( "Start       : " + ( start == null ? "???" : 
			start + " (" + new DateTime( start ) + ")" ) );
		log.fatal( "End         : " + ( end == null ? "-" : 
			end + " (" + new DateTime( end ) + ")" ) );
		
		// A connection still in use is measured up to the supplied time; e.g. start 1000, end
		// null, now 4500 gives 3500 ms.
		long duration = ( end == null ) ? ( now - start ) : ( end - start );
		
		log.fatal( "Duration    : " + 
			DurationUtils.format( duration, ChronoUnit.MILLIS ) );
		
		log.fatal( "Usage       : " + ( usage == null ? "-" : usage ) );
		
		// A missing stack prints "-" when capture was on and NO_STACK_MSG when it was off; a
		// present stack starts on its own line.
		log.fatal( "Stack trace : " + ( stack == null ? 
				( stackTraceActive ? "-" : NO_STACK_MSG ) :
				"\n" + stack ) );
		
	}


	@Override
	public String toString() {
		// Short form used for debugging, e.g. "1000-4500: report"; unset times print as "null".
		return start + "-" + end + ": " + usage;
	}


	public Long getStart() {
		return start;
	}
	

	public void setStart(Long start) {
		this.start = start;
	}
	

	public Long getEnd() {
		return end;
	}
	

	public void setEnd(Long end) {
		this.end = end;
	}
	

	public String getUsage() {
		return usage;
	}
	

	public void setUsage(String usage) {
		this.usage = usage;
	}


	public long getThreadId() {
		return threadId;
	}


	public void setThreadId(long threadId) {
		this.threadId = threadId;
	}


	public String getThreadState() {
		return threadState;
	}


	public void setThreadState(String threadState) {
		this.threadState = threadState;
	}


	public String getName() {
		return name;
	}


	public void setName( String name ) {
		this.name = name;
	}


	public String getStack() {
		return stack;
	}


	public void setStack( String stack ) {
		this.stack = stack;
	}
	
	
}
