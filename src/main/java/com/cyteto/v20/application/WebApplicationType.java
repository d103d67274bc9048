package com.cyteto.v20.application;

/**
 * The kinds of web sessions a user may hold at once: one per type is kept in the HTTP session,
 * under a key formed from the type (see WebBasedApplication.registerInSession).
 */
public enum WebApplicationType {

	/** the servlet GUI (ServletApplication) */
	FOUR,

	/** the gui5 GUI (Gui5Application) */
	FIVE,

	/** every other web application, e.g. mobile */
	MOBILE

}
