package com.cyteto.v20.util;

/**
 * Measures the time of a named task for log messages. The watch starts when it is created.
 * <pre>
 * StopWatch watch = new StopWatch( "Loading templates" );
 * logger.log( watch.start() );   // "Loading templates ..."
 * ...
 * logger.log( watch.stop() );    // "Loading templates: 1234 ms"
 * </pre>
 */
public class StopWatch {

	private final String name;

	private long startTime;

	private long duration;


	public StopWatch( String name ) {
		this.name = name;
		startTime = System.currentTimeMillis();
	}


	/**
	 * Starts the measurement again.
	 *
	 * @return a message that the task begins
	 */
	public String start() {
		startTime = System.currentTimeMillis();
		duration = 0;
		return name + " ...";
	}


	/**
	 * Takes the time since the last start (or the creation).
	 *
	 * @return a message with the task's name and its duration
	 */
	public String stop() {
		duration = System.currentTimeMillis() - startTime;
		return name + ": " + duration + " ms";
	}


	/**
	 * @return the milliseconds measured by the last {@link #stop()}
	 */
	public long getDuration() {
		return duration;
	}

}
