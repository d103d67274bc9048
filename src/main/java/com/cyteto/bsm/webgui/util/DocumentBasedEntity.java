/*
 * Copies a document's named values into a map keyed by field name, converting each value by its
 * type code, and keeps the source document for later access.
 */
package com.cyteto.bsm.webgui.util;

import com.cyteto.v20.document.Document;

import java.util.HashMap;

public class DocumentBasedEntity extends HashMap {

	protected Document document;
	
	public DocumentBasedEntity(Document doc) {
		this.document = doc;
		int i = doc.size();
		// Walks indices from last to first; codes with no branch below add no entry unless the
		// value is null.
		while ( --i >= 0 ) {
			if ( doc.getValue(i).isNull() )
				put( doc.getName(i), "" );
			// text
			if ( doc.getType(i) == 0 ) {
				put( doc.getName(i), doc.stringValue(i) );
			}
			// integer
			if ( doc.getType(i) == 1 ) {
				put( doc.getName(i), doc.intValue(i) );
			}
			// boolean
			if ( doc.getType(i) == 3 ) {
				put( doc.getName(i), doc.booleanValue(i) );
			}
			// long text
			if ( doc.getType(i) == 4 ) {
				put( doc.getName(i), doc.stringValue(i) );
			}
			// date/time
			if ( doc.getType(i) == 5 ) {
				put( doc.getName(i), doc.dateTimeValue(i) );
			}
			// document link
			if ( doc.getType(i) == 8 ) {
				put( doc.getName(i), doc.documentLinkValue(i) );
			}
		}
	}
	
	public Document getDocument() {
		return document;
	}

}
