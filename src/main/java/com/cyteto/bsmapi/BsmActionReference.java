/*
 * Immutable reference to a GUI action event, built from an event name and an optional element id;
 * its string form joins type, name and, when present, the id with colons.
 */
package com.cyteto.bsmapi;

public class BsmActionReference {

	public enum Type { ACTION_EVENT }
	
	private final Type type;
	private final String eventName;
	private final String elementId;


	public static BsmActionReference actionEvent( String eventName, String elementId ) {
		return new BsmActionReference( 
				BsmActionReference.Type.ACTION_EVENT, 
				eventName, 
				elementId );
	}

	/**
	 * Leaves the element id null, which toString then omits.
	 */
	public static BsmActionReference actionEvent( String eventName ) {
		return new BsmActionReference( 
				BsmActionReference.Type.ACTION_EVENT, 
				eventName, 
				null );
	}
	

	public BsmActionReference( Type type, String eventName, String elementId ) {
		this.type = type;
		this.eventName = eventName;
		this.elementId = elementId;
	}
	
	
	public String getEventName() {
		return eventName;
	}

	
	public String getElementId() {
		return elementId;
	}
	
	
	public Type getType() {
		return type;
	}
	
	
	public String toString() {
		// For example, actionEvent("save", "b1") gives "ACTION_EVENT:save:b1", and without an
		// element id it gives "ACTION_EVENT:save".
		return type + ":" + eventName + (elementId != null ? ":" + elementId : "");
	}
	
}
