/*
 * Key for the flyer-folder creation action: hands the document type and the fixed name
 * "CreateFlyerFolder" to DocumentActionKey.
 */
package com.cyteto.v20.document.access;

/**
 * 
 * Action: Create a flyer folder
 * 
 *
 */
public class CreateFlyerFolderKey extends DocumentActionKey {

	public static final String NAME = "CreateFlyerFolder";

	
	public CreateFlyerFolderKey( String documentType ) {
		super( documentType, NAME );
	}
	
	
}
