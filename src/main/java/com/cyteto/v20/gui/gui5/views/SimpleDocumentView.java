package com.cyteto.v20.gui.gui5.views;

import com.cyteto.v20.document.Document;

/**
 * The standard view of a document: its default layout, with the structure for the client.
 */
public class SimpleDocumentView extends AbstractDocumentView {

	public SimpleDocumentView( Document document ) {
		super( document, true, true );
	}

}
