package com.cyteto.v20.util;

import com.cyteto.v20.locale.LocalizedString;

import java.io.Serializable;
import java.text.NumberFormat;

/**
 * A duration in hours, shown in hours, in working days, or in both. A working day has the given
 * number of hours, e.g. 8.
 */
public class Duration implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final byte DAYS = 2;
	private static final byte DAYS_AND_HOURS = 3;

	private final double hoursPerDay;

	private final double hours;


	public Duration( double hoursPerDay, double hours ) {
		this.hoursPerDay = hoursPerDay;
		this.hours = hours;
	}


	public double getHours() {
		return hours;
	}


	/**
	 * With 8 hours per day, 20 hours are shown as "20 h" (HOURS), "2.5 d" (DAYS) or "2 d 4 h"
	 * (DAYS_AND_HOURS). Any other style is taken as HOURS.
	 *
	 * @param style HOURS, DAYS or DAYS_AND_HOURS
	 * @param numberFormat formats the numbers
	 */
	public LocalizedString format( byte style, NumberFormat numberFormat ) {
		if( style == DAYS ) {
			return new LocalizedString( "System", "$0 d", numberFormat.format( hours / hoursPerDay ) );
		}
		if( style == DAYS_AND_HOURS ) {
			// The sign goes with the days, so -20 hours give "-2 d 4 h".
			double absolute = Math.abs( hours );
			long days = (long) Math.floor( absolute / hoursPerDay );
			double rest = absolute - days * hoursPerDay;
			String dayText = ( hours < 0 ? "-" : "" ) + numberFormat.format( days );
			return new LocalizedString( "System", "$0 d $1 h", dayText, numberFormat.format( rest ) );
		}
		return new LocalizedString( "System", "$0 h", numberFormat.format( hours ) );
	}

}
