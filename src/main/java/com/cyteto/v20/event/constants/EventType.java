package com.cyteto.v20.event.constants;

/**
 * Kinds of events that masks select; the name is the first element of a mask.
 */
public enum EventType {

	/** A field value of a stored document has changed */
	CHANGEVALUE

}
