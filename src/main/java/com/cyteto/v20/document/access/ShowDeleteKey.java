package com.cyteto.v20.document.access;

/**
 * 
 *
 * Action: Delete document
 * 
 *
 */
public class ShowDeleteKey extends DocumentActionKey {

	/**
	 * Action name passed to DocumentActionKey along with the document type.
	 */
	public static final String NAME = "ShowDelete";

	
	/**
	 * One key per document type for deleting a document.
	 */
	public ShowDeleteKey( String documentType ) {
		super( documentType, NAME );
	}
	
	
}
