package com.cyteto.v20.event.sender;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

/**
 * The saving of a stored document: the document with its new values, and its stored state before
 * the save.
 */
public class ChangeValueEvent {

	private Document document;

	private Document before;


	/**
	 * @param document the document being saved
	 * @param before the stored state before the save
	 */
	public ChangeValueEvent( Document document, Document before ) {
		this.document = document;
		this.before = before;
	}


	public Document getDocument() {
		return document;
	}


	/**
	 * @return the value before the save, or null if the field did not exist
	 */
	public Value getOldValue( String field ) {
		return before != null && before.hasValue( field ) ? before.getValue( field ) : null;
	}


	/**
	 * @return the value after the save, or null if the field does not exist
	 */
	public Value getNewValue( String field ) {
		return document.hasValue( field ) ? document.getValue( field ) : null;
	}

}
