package com.cyteto.v20.util;

import java.util.ArrayList;

/**
 * A list of time periods, e.g. the pieces left when a period is cut.
 *
 * @see TimePeriod
 */
public class TimePeriods extends ArrayList<TimePeriod> {

	private static final long serialVersionUID = 1L;


	/**
	 * Adds the period from start to end.
	 */
	public boolean add( DateTime start, DateTime end ) {
		return add( new TimePeriod( start, end ) );
	}


	/**
	 * Parses periods separated by "," or ";", each as read by {@link TimePeriod#parse(String)},
	 * e.g. "8:00-12:00, 13:00-17:00". Like TimePeriod.parse, an invalid period gives null rather
	 * than an exception.
	 */
	public static TimePeriods parse( String text ) {
		if( text == null ) {
			return null;
		}
		TimePeriods result = new TimePeriods();
		for( String part : text.split( "[,;]" ) ) {
			if( part.trim().isEmpty() ) {
				continue;
			}
			TimePeriod period = TimePeriod.parse( part.trim() );
			if( period == null ) {
				return null;
			}
			result.add( period );
		}
		return result;
	}

}
