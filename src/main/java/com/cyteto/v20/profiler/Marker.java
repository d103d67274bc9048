package com.cyteto.v20.profiler;

/**
 * A named point in time of a profiled transaction, listed in the profiler status.
 */
public class Marker {

	/**
	 * Returned when nothing is profiled; it is listed nowhere.
	 */
	public static final Marker Dummy = new Marker( "Dummy", 0 );

	private final String name;
	/**
	 * Milliseconds since the start of the profile.
	 */
	private final long offset;


	Marker( String name, long offset ) {
		this.name = name;
		this.offset = offset;
	}


	String getName() {
		return name;
	}


	long getOffset() {
		return offset;
	}

}
