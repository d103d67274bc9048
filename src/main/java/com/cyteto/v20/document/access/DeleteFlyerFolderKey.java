package com.cyteto.v20.document.access;

/**
 * 
 * Action: Delete flyer folder of a document
 * 
 *
 */
public class DeleteFlyerFolderKey extends DocumentActionKey {

	/**
	 * Action name passed to DocumentActionKey along with the document type.
	 */
	public static final String NAME = "DeleteFlyerFolder";

	
	/**
	 * One key per document type for deleting the flyer folder.
	 */
	public DeleteFlyerFolderKey( String documentType ) {
		super( documentType, NAME );
	}
	
	
}
