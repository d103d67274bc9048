/*
 * Module type whose name is looked up on the server to decide whether events get loaded; it only
 * passes the application and config on to SimpleModule.
 */
package com.cyteto.v20.event2;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.impl.SimpleModule;

public class EventsModule extends SimpleModule {
	private static final long serialVersionUID = 1L;
	
	
	
	/**
	 * Name that EventManager passes to hasModule before it queries any event documents.
	 */
	public static final String NAME = "Events";
	
	
	
	public EventsModule( Application application, DocumentBasedEventsConfig config ) {
		super( application, config );
	}

}
