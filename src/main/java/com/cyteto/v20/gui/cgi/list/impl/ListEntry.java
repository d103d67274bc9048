package com.cyteto.v20.gui.cgi.list.impl;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Type;
import com.cyteto.v20.document.Value;

/**
 * One row of a list: the value stored in the collection, and for a document link the linked
 * document, loaded on first use.
 */
public class ListEntry {

	private final Application application;
	private final Value value;
	private final int index;
	private Document document;
	private boolean resolved;

	public ListEntry( Application application, Value value, int index ) {
		this.application = application;
		this.value = value;
		this.index = index;
	}

	/**
	 * The value of the row as stored in the collection.
	 */
	public Value getValue() {
		return value;
	}

	/**
	 * The position of the row in the collection.
	 */
	public int getIndex() {
		return index;
	}

	/**
	 * Whether the row links to a document.
	 */
	public boolean isDocument() {
		return value != null && value.getType() == Type.DOCUMENT_LINK && value.documentLinkValue() != null;
	}

	/**
	 * The linked document, or null if the row is no document link or the document cannot be
	 * loaded.
	 */
	public Document getDocument() {
		if ( !resolved ) {
			resolved = true;
			if ( isDocument() ) {
				DocumentLink link = value.documentLinkValue();
				document = link.checkDocument();
				if ( document == null ) {
					try {
						document = application.getDocument( link );
					} catch ( Exception ex ) {
						BsmLogger.logger.warn( "List entry " + link + " cannot be loaded", ex );
					}
				}
			}
		}
		return document;
	}

}
