package com.cyteto.v20.document.access;

/**
 * 
 *
 * Action: Create new document
 * 
 *
 */
public class ShowNewKey extends DocumentActionKey {

	/**
	 * Action name passed to DocumentActionKey along with the document type.
	 */
	public static final String NAME = "ShowNew";

	
	/**
	 * One key per document type for creating a new document.
	 */
	public ShowNewKey( String documentType ) {
		super( documentType, NAME );
	}
	
	
}
