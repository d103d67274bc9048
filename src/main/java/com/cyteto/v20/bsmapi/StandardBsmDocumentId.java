/*
 * Identifies a document by a cleaned DocumentLink, either built here from the document or supplied
 * already formed by the caller, as StandardBsmDocument.getId does.
 */
package com.cyteto.v20.bsmapi;

import com.cyteto.bsmapi.BsmDocumentId;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;

public class StandardBsmDocumentId implements BsmDocumentId {

	private final DocumentLink documentLink;

	public StandardBsmDocumentId(Document document) {
		this.documentLink = document.createDocumentLink().clean();
	}

	public StandardBsmDocumentId(DocumentLink documentLink) {
		this.documentLink = documentLink;
	}

}
