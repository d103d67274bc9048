/*
 * Key for the related-documents action, combining the document type with the fixed name
 * "ShowRelatedDocuments" in DocumentActionKey.
 */
package com.cyteto.v20.document.access;

/**
 * 
 *
 * Action: Show related documents
 * 
 *
 */
public class ShowRelatedDocumentsKey extends DocumentActionKey {

	public static final String NAME = "ShowRelatedDocuments";

	
	public ShowRelatedDocumentsKey( String documentType ) {
		super( documentType, NAME );
	}
	
	
}
