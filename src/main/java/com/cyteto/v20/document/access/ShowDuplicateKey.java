/*
 * Key for the show-duplicate action, combining the document type with the fixed name
 * "ShowDuplicate".
 */
package com.cyteto.v20.document.access;

/**
 * 
 *
 * Action: Show duplicate document
 * 
 *
 */
public class ShowDuplicateKey extends DocumentActionKey {

	public static final String NAME = "ShowDuplicate";

	
	public ShowDuplicateKey( String documentType ) {
		super( documentType, NAME );
	}
	
	
}
