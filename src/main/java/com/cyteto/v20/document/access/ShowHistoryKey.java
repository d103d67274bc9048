package com.cyteto.v20.document.access;

/**
 * 
 *
 * Action: Show history
 * 
 *
 */
public class ShowHistoryKey extends DocumentActionKey {

	/**
	 * Action name passed to DocumentActionKey along with the document type.
	 */
	public static final String NAME = "ShowHistory";

	
	/**
	 * One key per document type for showing the history.
	 */
	public ShowHistoryKey( String documentType ) {
		super( documentType, NAME );
	}
	
	
}
