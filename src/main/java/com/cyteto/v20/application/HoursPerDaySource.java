/*
 * Enum with two choices of hours-per-day source: UserCalendar and PlannedExternal.
 */
package com.cyteto.v20.application;

public enum HoursPerDaySource {
	
	UserCalendar,
	PlannedExternal
	
}
