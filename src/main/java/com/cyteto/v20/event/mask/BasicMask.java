package com.cyteto.v20.event.mask;

import com.cyteto.v20.event.EventMask;
import com.cyteto.v20.event.constants.EventType;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Event mask held as a list of elements. Its text form joins the elements with ':', e.g.
 * "CHANGEVALUE:Default:Customer:*:Status:*:Closed"; a ':' or '\' within an element is escaped
 * with '\'.
 */
public class BasicMask implements EventMask {

	private static final String WILDCARD = "*";

	private final String[] elements;


	/**
	 * @param eventType element 0
	 * @param elements the further elements; null stands for a wildcard
	 */
	public BasicMask( EventType eventType, String... elements ) {
		this.elements = new String[elements.length + 1];
		this.elements[0] = eventType.name();
		System.arraycopy( elements, 0, this.elements, 1, elements.length );
	}


	public BasicMask( EventMask eventMask ) {
		elements = new String[eventMask.size()];
		elements[0] = eventMask.getEventType().name();
		for ( int i = 1; i < elements.length; i++ ) {
			elements[i] = eventMask.get( i );
		}
	}


	/**
	 * @param eventMask the text form
	 * @throws ParseException if the event type is unknown or an escape is incomplete
	 */
	public BasicMask( String eventMask ) throws ParseException {
		List<String> parsed = new ArrayList<>();
		StringBuilder element = new StringBuilder();
		for ( int i = 0; i < eventMask.length(); i++ ) {
			char c = eventMask.charAt( i );
			if ( c == '\\' ) {
				if ( ++i >= eventMask.length() ) {
					throw new ParseException( "Incomplete escape in event mask '" + eventMask + "'", i );
				}
				element.append( eventMask.charAt( i ) );
			} else if ( c == ':' ) {
				parsed.add( element.toString() );
				element.setLength( 0 );
			} else {
				element.append( c );
			}
		}
		parsed.add( element.toString() );
		elements = parsed.toArray( new String[parsed.size()] );
		try {
			EventType.valueOf( elements[0].trim() );
		} catch ( IllegalArgumentException ex ) {
			throw new ParseException( "Unknown event type '" + elements[0] + "'", 0 );
		}
		elements[0] = elements[0].trim();
	}


	@Override
	public EventType getEventType() {
		return EventType.valueOf( elements[0] );
	}


	@Override
	public String get( int element ) {
		return isWildcard( element ) ? null : elements[element];
	}


	@Override
	public boolean isWildcard( int element ) {
		return element >= elements.length
			|| elements[element] == null
			|| elements[element].isEmpty()
			|| WILDCARD.equals( elements[element] );
	}


	@Override
	public int size() {
		return elements.length;
	}


	/**
	 * @return true if every event that the other mask describes is selected by this mask
	 */
	public boolean includes( EventMask other ) {
		if ( other.getEventType() != getEventType() ) {
			return false;
		}
		for ( int i = 1; i < elements.length; i++ ) {
			if ( !isWildcard( i ) && !isElementIncluded( i, other.get( i ) ) ) {
				return false;
			}
		}
		return true;
	}


	/**
	 * @param element the index of a non-wildcard element of this mask
	 * @param including the element of the other mask
	 * @return true if this element selects the other one; by default when both are equal
	 */
	protected boolean isElementIncluded( int element, String including ) {
		return elements[element].equals( including );
	}

}
