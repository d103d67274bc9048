package com.cyteto.v20.document.link;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.DocumentLink;

/**
 * Turns a link by key fields into the standard link by the document's primary key.
 */
public interface NonStandardLinkReplacer {

	/**
	 * Standard links come back unchanged; others may need the document to be loaded.
	 */
	DocumentLink replace( DocumentLink nonStandardLink ) throws DataNotFoundException;

}
