/*
 * Loads the configured events from the "ActionEvent" documents in the "EventLog" datastore and
 * fires those matching each dispatched context. The events are held in one static cache shared by
 * all callers. dispatch fills the cache on first use. reload clears it, so the next dispatch loads
 * the documents again. The static initializer registers an instance with ReloadManager so that
 * reload gets called.
 */
package com.cyteto.v20.event2;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ComponentApplication;
import com.cyteto.v20.application.ReloadHook;
import com.cyteto.v20.application.ReloadManager;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.multiclient.impl.AllClients;

import java.util.List;

public class EventManager implements ReloadHook {
	
	
	
	/**
	 * Null until the first dispatch and again after each reload; a null value means the next
	 * dispatch must rebuild the events.
	 */
	private static Events events;	
		
	static {
		ReloadManager.register( new EventManager() );
	}
	
	
	
	private static Events registerEvents() {
		Events events = new Events();
		// Without the Events module on the server, an empty Events is returned and cached, so
		// dispatch triggers nothing until a reload.
		if ( Server.getServer().hasModule(EventsModule.NAME) ) {
			Application application = new ComponentApplication( "0" );
			Query query = Query.create( false, "ActionEvent" );
			query.setDatastore( "EventLog" );
			query.setClientAccess( AllClients.ALL_CLIENTS );
			CollectionDocument result = application.perform( query );
			// A single Actions instance is shared by every Event built in this load.
			Actions actions = new Actions();
			for ( Document document : result ) {
				events.addEvent( new Event( document, actions ) );
			}
		}
		return events;
	}

	
	
	public static void dispatch( EventContext context ) {
		
		// Reads the static field once into a local, so a reload that nulls the field during
		// dispatch does not affect this call after the check.
		Events events = EventManager.events;
		if ( events == null ) {
			events = registerEvents();
			EventManager.events = events;
		}
		
		List<Event> trigger = events.getEvents( context );
		// getEvents yields null, not an empty list, when no event is registered under the
		// context's key.
		if ( trigger != null ) {
			for ( Event event : trigger ) {
				event.trigger( context );
			}
		}
		
	}
	
	
	
	@Override
	public void reload() {
		// Only drops the cache; the documents are queried again lazily on the next dispatch.
		events = null;		
	}
	
	
	
	@Override
	public int compareTo( ReloadHook o ) {
		// Compares as greater than any other hook, whatever hook it is given.
		return Integer.MAX_VALUE;
	}

	
	
	@Override
	public String getUniqueId() {
		return getClass().getName();
	}	
	
}
