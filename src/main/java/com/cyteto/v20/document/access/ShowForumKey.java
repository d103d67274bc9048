package com.cyteto.v20.document.access;

/**
 * 
 *
 * Action: Show forum
 * 
 *
 */
public class ShowForumKey extends DocumentActionKey {

	/**
	 * Action name passed to DocumentActionKey along with the document type.
	 */
	public static final String NAME = "ShowForum";

	
	/**
	 * One key per document type for showing the forum.
	 */
	public ShowForumKey( String documentType ) {
		super( documentType, NAME );
	}
	
	
}
