/*
 * Indexes events by their compound key so that a context can fetch every event stored under its
 * key, in the order the events were added.
 */
package com.cyteto.v20.event2;

import com.cyteto.v20.util.SimpleCompoundKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Events {
	
	
	
	private Map<SimpleCompoundKey, List<Event>> events;
	
	
	
	public Events() {
		events = new HashMap<>();
	}
	
		
	
	public void addEvent( Event event ) {
		
		// Events with equal keys share one list, which is created on first use.
		List<Event> l = events.get( event.getKey() );
		if ( l == null ) {
			l = new ArrayList<>();
			events.put( event.getKey(), l );
		}
		
		l.add( event );
		
	}
	
	
	
	/**
	 * Returns null when no event has the context's key, so callers must check for null.
	 */
	public List<Event> getEvents( EventContext context ) {
		return events.get( context.getKey() );
	}
}
