package com.cyteto.v20.bsmapi;

import com.cyteto.bsmapi.BsmDocument;
import com.cyteto.bsmapi.BsmDocumentId;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;

/**
 * Standard implementation of BsmDocument that wraps a Document.
 *
 */
public class StandardBsmDocument implements BsmDocument {

	private final Document document;

	/**
	 * Creates a new StandardBsmDocument wrapping the given Document.
	 *
	 * @param document
	 *            The document to wrap
	 */
	public StandardBsmDocument(Document document) {
		this.document = document;
	}

	@Override
	public BsmDocumentId getId() {
		// Each call builds a new id from a cleaned link of the wrapped document.
		return new StandardBsmDocumentId(new DocumentLink(document).clean());
	}

	/**
	 * Returns the wrapped document.
	 *
	 * @return The wrapped document
	 */
	public Document getDocument() {
		return document;
	}

}
