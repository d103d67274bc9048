/*
 * Accumulates the call count and elapsed time of one marker in a code block, read from Profiler's
 * time provider. start counts a call and records the start time, and stop adds the elapsed time.
 * restart resumes timing without counting a call.
 */
package com.cyteto.v20.profiler;

public class CodeMarkerStats implements Comparable<CodeMarkerStats> {
	
	
	private final String name;
	private final int markerNumber;
	
	/**
	 * -1 marks a stopped marker, which isRunning checks.
	 */
	private long startedMillis = -1;
	long callCount = 0;
	long runtimeMillis = 0;
	
	
	public CodeMarkerStats(
			String name,
			int markerNumber ) {
		super();
		this.name = name;
		this.markerNumber = markerNumber;
		start();
	}
	
	
	public long getCallCount() {
		return callCount;
	}
	
	
	public long getRuntimeMillis() {
		return runtimeMillis;
	}
	
	
	public void start() {
		startedMillis = Profiler.getMillisTimeProvider().time();
		callCount ++;
	}


	public void stop() {
		long addedTime = Profiler.getMillisTimeProvider().time() - startedMillis;
		runtimeMillis += addedTime;
		startedMillis = -1;
	}
	
	
	public boolean isRunning() {
		return startedMillis >= 0;
	}
	
	
	public void restart() {
		startedMillis = Profiler.getMillisTimeProvider().time();
	}
	
	
	@Override
	public String toString() {
		return getName() + ": " + callCount + " in " + runtimeMillis + " ns";
	}
	
	
	@Override
	public int compareTo( CodeMarkerStats o ) {
		// Orders by runtime, then by name in reverse, so markers with equal runtime still compare
		// unequal unless their names match.
		int result = Long.compare( this.runtimeMillis, o.runtimeMillis );
		if ( result == 0 ) {
			result = o.getName().compareTo( this.getName() );
		}
		return result;
	}


	@Override
	public int hashCode() {
		return this.getName().hashCode();
	}

	
	@Override
	public boolean equals( Object o ) {
		if ( o instanceof CodeMarkerStats ) {
			CodeMarkerStats other = (CodeMarkerStats)o;
			return this.getName().equals( other.getName() );
		}
		else {
			return false;
		}
	}


	public String getName() {
		// For example block "load" and marker 2 give "load-2"; equals and hashCode use this
		// combined name.
		return name + "-" + markerNumber;
	}

	
}
