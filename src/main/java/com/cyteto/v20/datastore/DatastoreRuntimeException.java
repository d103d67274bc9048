package com.cyteto.v20.datastore;

import com.cyteto.v20.application.BsmRuntimeException;
import com.cyteto.v20.locale.LocalizedString;

/**
 * Unchecked wrapper for datastore errors where the calling interface allows no checked exception.
 */
public class DatastoreRuntimeException
	extends BsmRuntimeException {

	private static final long serialVersionUID = 1L;


	public DatastoreRuntimeException( Throwable rootCause ) {
		super( rootCause, new LocalizedString( "Error", "Datastore access problem" ) );
	}

}
