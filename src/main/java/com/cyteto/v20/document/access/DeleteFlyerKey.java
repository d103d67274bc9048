/*
 * Key for the flyer deletion action, built from the document type and the fixed name
 * "DeleteFlyer".
 */
package com.cyteto.v20.document.access;

/**
 * 
 * Action: Delete flyer of document
 * 
 *
 */
public class DeleteFlyerKey extends DocumentActionKey {

	public static final String NAME = "DeleteFlyer";

	
	public DeleteFlyerKey( String documentType ) {
		super( documentType, NAME );
	}
	
	
}
