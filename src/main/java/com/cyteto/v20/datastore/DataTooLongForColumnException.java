package com.cyteto.v20.datastore;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.LocalizedString;

import java.sql.SQLException;

/**
 * Thrown when a value of a document is longer than its database column allows (SQL state 22001).
 */
public class DataTooLongForColumnException
	extends DatastoreException {

	private static final long serialVersionUID = 1L;


	public DataTooLongForColumnException( Document document, SQLException rootCause ) {
		super( rootCause, new LocalizedString( "Error", "A value of document '$0' is too long for its database column", String.valueOf( document ) ) );
	}

}
