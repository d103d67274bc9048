/*
 * Holds one reported problem: when it occurred, a dotted path that identifies it, a name, a
 * message and an optional throwable. Equality, hash code and ordering all use only the path. A
 * hash set therefore keeps at most one problem per path, and a sorted set orders problems
 * alphabetically by path. toLog writes the whole record as a framed block of fatal-level log
 * lines.
 */
package com.cyteto.v20.problems;

import com.cyteto.v20.J;
import com.cyteto.v20.log.Logger;
import com.cyteto.v20.util.DateTime;

public class Problem implements Comparable<Problem> {

	/**
	 * Epoch milliseconds; ProblemRegistry fills it from System.currentTimeMillis and toLog renders
	 * it through DateTime.
	 */
	private long time;
	
	/**
	 * A unique path, e.g. bsm.demo.problem
	 */
	private String path;
	
	/**
	 * Common name / class
	 */
	private String name;
	
	/**
	 * Problem description
	 */
	private String message;
	
	private Throwable exception;
	
	
	public Problem(
			long time,
			String path,
			String name,
			String message,
			Throwable exception ) {
		// The path is required because equals, hashCode and compareTo all read it.
		if ( path == null ) {
			throw new RuntimeException( "Path cannot be null" );
		}
		this.time = time;
		this.path = path;
		this.name = name;
		this.message = message;
		this.exception = exception;
	}
	
	
	@Override
	public String toString() {
		return path + " " + message;
	}
	
	

	@Override
	public boolean equals( Object o ) {
		if ( o instanceof Problem ) {
			return J.equal( path, ((Problem)o).path );
		}
		else {
			return false;
		}
	}

	
	@Override
	public int hashCode() {
		return path.hashCode();
	}
	
	
	@Override
	public int compareTo( Problem o ) {
		return path.compareTo( o.path );
	}
	
	

	public long getTime() {
		return time;
	}


	public void setTime( long time ) {
		this.time = time;
	}


	public String getPath() {
		return path;
	}


	public void setPath( String path ) {
		this.path = path;
	}


	public String getName() {
		return name;
	}


	public void setName( String name ) {
		this.name = name;
	}


	public String getMessage() {
		return message;
	}

	
	public void setMessage( String message ) {
		this.message = message;
	}


	public Throwable getException() {
		return exception;
	}


	public void setException( Throwable exception ) {
		this.exception = exception;
	}
	
	
	public void toLog( Logger logger ) {
		logger.fatal( "" );
		logger.fatal( "------------------------------------------------------------------------------" );
		logger.fatal( "- PROBLEM - " + path );
		logger.fatal( "------------------------------------------------------------------------------" );
		logger.fatal( "Time     : " + new DateTime( time ) );
		logger.fatal( "Name     : " + name );
		logger.fatal( "Message  : " + message );
		// The throwable line is written only when one was given, using the two-argument fatal
		// call.
		if ( exception != null ) {
			logger.fatal( "Exception: ", exception );
		}
		logger.fatal( "------------------------------------------------------------------------------" );
	}


}
