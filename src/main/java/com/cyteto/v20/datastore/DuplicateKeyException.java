package com.cyteto.v20.datastore;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;

/**
 * Thrown when a document cannot be stored because another one with the same key already exists.
 */
public class DuplicateKeyException
	extends DatastoreException {

	private static final long serialVersionUID = 1L;


	public DuplicateKeyException( Document document ) {
		this( document, null );
	}


	public DuplicateKeyException( Document document, Throwable rootCause ) {
		super( rootCause, new LocalizedString( "Error", "Document '$0' already exists in the datastore", String.valueOf( document ) ) );
	}


	public DuplicateKeyException( LocalizeableObject message ) {
		super( message );
	}

}
