package com.cyteto.v20.document.access;

/**
 * 
 *
 * Action: Show running ballots
 * 
 *
 */
public class RunningBallotsKey extends DocumentActionKey {

	/**
	 * Action name passed to DocumentActionKey along with the document type.
	 */
	public static final String NAME = "RunningBallots";

	
	/**
	 * One key per document type for showing the running ballots.
	 */
	public RunningBallotsKey( String documentType ) {
		super( documentType, NAME );
	}
	
	
}
