package com.cyteto.v20.document.util;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.list.NewDocumentCreator;

/**
 * Creates the new documents of a link or collection field from the field properties of the
 * document holding it (AllowedDocumentType, BackLink).
 */
public class DocumentBasedNewDocumentCreator extends NewDocumentCreator {

	private Document document;
	private int index;
	private boolean createBacklink;


	public DocumentBasedNewDocumentCreator( Document document, int index, boolean createBacklink ) {
		this.document = document;
		this.index = index;
		this.createBacklink = createBacklink;
	}


	/**
	 * A new document of the field's allowed type; with createBacklink, its back link field points
	 * to the document holding the field.
	 */
	public Document createNew() {
		return document.createNew( index, createBacklink );
	}

}
