package com.cyteto.v20.gui.gui5.teamcalendar;

import com.cyteto.v20.util.DateTime;

/**
 * Holiday.
 */
public interface Holiday {
	
	/**
	 * Calendar.
	 * 
	 * @return Calendar.
	 */
	public String getCalendar();
	
	/**
	 * Date.
	 * 
	 * @return Date.
	 */
	public DateTime getDate();
	
	/**
	 * Text.
	 * 
	 * @return Text.
	 */
	public String getText();
	
	/**
	 * Half day.
	 * 
	 * @return Half day.
	 */
	public boolean getHalf();
	
}
