package com.cyteto.v20.document.access;

/**
 * 
 *
 * Action: Show event log
 * 
 *
 */
public class ShowEventLogKey extends DocumentActionKey {

	/**
	 * Action name passed to DocumentActionKey along with the document type.
	 */
	public static final String NAME = "ShowEventLog";

	
	/**
	 * One key per document type for showing the event log.
	 */
	public ShowEventLogKey( String documentType ) {
		super( documentType, NAME );
	}
	
	
}
