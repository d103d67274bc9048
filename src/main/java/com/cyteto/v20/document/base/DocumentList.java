package com.cyteto.v20.document.base;

import com.cyteto.v20.document.Document;

import java.util.ArrayList;

/**
 * A plain list of documents, e.g. the rows of a report. Unlike a CollectionDocument it holds the
 * documents themselves rather than links to them.
 */
public class DocumentList extends ArrayList<Document> {

	private static final long serialVersionUID = 1L;


	public DocumentList() {
	}


	/**
	 * Takes the documents in iteration order; a CollectionDocument is resolved to its documents.
	 */
	public DocumentList( Iterable<? extends Document> documents ) {
		for( Document document : documents )
			add( document );
	}

}
