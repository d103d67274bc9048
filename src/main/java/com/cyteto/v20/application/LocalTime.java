package com.cyteto.v20.application;

import com.cyteto.v20.util.DateTime;

/**
 * The application's clock. Sessions and the server get it from the container
 * (Application.getLocalTime()); the time is that of this machine, shifted by the configured time
 * difference (see TimeDifferenceSetter).
 */
public class LocalTime {


	/**
	 * The current date and time.
	 */
	public DateTime now() {
		return new DateTime();
	}


	/**
	 * The current date at midnight.
	 */
	public DateTime today() {
		return now().dateOnly();
	}


}
