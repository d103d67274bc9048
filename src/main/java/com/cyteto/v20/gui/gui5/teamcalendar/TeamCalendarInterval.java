package com.cyteto.v20.gui.gui5.teamcalendar;

/**
 * The time windows a team calendar can show. The names are the values of the interval field,
 * captioned in the category "Timeline".
 */
public enum TeamCalendarInterval {

	Week,
	Month,
	Quarter

}
