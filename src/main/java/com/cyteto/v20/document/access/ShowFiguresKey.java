/*
 * Key for the show-figures action, built from the document type and the name "ShowFigures".
 */
package com.cyteto.v20.document.access;

/**
 * 
 *
 * Action: Show figures
 * 
 *
 */
public class ShowFiguresKey extends DocumentActionKey {

	public static final String NAME = "ShowFigures";

	
	public ShowFiguresKey( String documentType ) {
		super( documentType, NAME );
	}
	
	
}
