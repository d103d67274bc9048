/*
 * A planned action backed by a document marked with the EventAction flag.
 */
package com.cyteto.v20.timedaction.impl;

import com.cyteto.v20.document.Document;

public class EventActionDocument extends AbstractPlannedActionDocument {
	
	
	protected EventActionDocument( Document document ) {
		super( document );
	}
	

}
