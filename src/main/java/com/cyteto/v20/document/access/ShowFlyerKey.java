package com.cyteto.v20.document.access;

/**
 * 
 *
 * Action: Show flyer
 * 
 *
 */
public class ShowFlyerKey extends DocumentActionKey {

	/**
	 * Action name passed to DocumentActionKey along with the document type.
	 */
	public static final String NAME = "ShowFlyer";

	
	/**
	 * One key per document type for showing the flyer.
	 */
	public ShowFlyerKey( String documentType ) {
		super( documentType, NAME );
	}
	
	
}
