package com.cyteto.v20.util.time;

/**
 * A time of a person's work day, as a fraction: 0.0 is the start of the work day and 1.0 its
 * end (see PersonDayTime). Values outside that range are clamped.
 */
public class PersonTime {

	private final double time;


	public PersonTime( double time ) {
		this.time = Math.max( 0.0, Math.min( 1.0, time ) );
	}


	public double getTime() {
		return time;
	}

}
