/*
 * Key for the show-properties action, combining the document type with the fixed name
 * "ShowProperties".
 */
package com.cyteto.v20.document.access;

/**
 * 
 *
 * Action: Show document properties
 * 
 *
 */
public class ShowPropertiesKey extends DocumentActionKey {

	public static final String NAME = "ShowProperties";

	
	public ShowPropertiesKey( String documentType ) {
		super( documentType, NAME );
	}
	
	
}
