package com.cyteto.v20.gui.dropmenu;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Counters;
import com.cyteto.v20.common.Constants;

/**
 * Drop menus rendered into a page. Each menu needs an id that is unique in its context, so the
 * client can open and close it.
 */
public class DropMenuTag {

	private static final String COUNTER_NAME = "DropMenuTag";

	/**
	 * The next menu id in the given context, e.g. "dropmenu_3"; ids of one context never repeat.
	 */
	public static String createId( Application application, Constants.SessionContext context ) {
		Counters counters = application.getComponentOfType( Counters.class );
		return "dropmenu_" + counters.nextCounter( context, COUNTER_NAME );
	}

}
