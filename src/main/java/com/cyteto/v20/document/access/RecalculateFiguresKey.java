/*
 * Key for the figure recalculation action, combining the document type with the fixed name
 * "RecalculateFigures".
 */
package com.cyteto.v20.document.access;

/**
 * 
 *
 * Action: Recalculate figures
 * 
 *
 */
public class RecalculateFiguresKey extends DocumentActionKey {

	public static final String NAME = "RecalculateFigures";

	
	public RecalculateFiguresKey( String documentType ) {
		super( documentType, NAME );
	}
	
	
}
