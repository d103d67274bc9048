package com.cyteto.v20.event;

import com.cyteto.v20.event.constants.EventType;

/**
 * Selects events: element 0 is the event type, the further elements depend on it. A wildcard
 * element ("*" or empty) matches anything.
 */
public interface EventMask {

	EventType getEventType();

	/**
	 * @return the element, or null for a wildcard
	 */
	String get( int element );

	boolean isWildcard( int element );

	/**
	 * @return the number of elements, the event type included
	 */
	int size();

}
