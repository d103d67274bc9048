/*
 * Picks the PlannedAction implementation for a TimedAction document: an EventAction flag wins,
 * then a non-null Event, otherwise a timed action.
 */
package com.cyteto.v20.timedaction.impl;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.timedaction.PlannedAction;

public class DocumentBasedPlannedAction {
	
	public static PlannedAction loadFrom( Document document ) {
		
		if ( document.hasValue( "EventAction" ) && document.booleanValue( "EventAction" ) ) {
			return new EventActionDocument( document );
		} else if ( !document.getValue( "Event" ).isNull() ) {
			return new ApplicationEventDocument( document );
		} else {
			return new TimedActionDocument( document );
		}
		
	}

}
