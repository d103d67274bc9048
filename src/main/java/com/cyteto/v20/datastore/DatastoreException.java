/*
 * Signals a datastore access problem as a BsmException. Constructors without a message supply a
 * LocalizedString built from "Error" and "Datastore access problem"; the others pass the given
 * cause and message straight to the superclass.
 */
package com.cyteto.v20.datastore;

import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;

public class DatastoreException
	extends BsmException {
    
    private static final long serialVersionUID = 1L;


	public DatastoreException () {
		super( new LocalizedString( "Error", "Datastore access problem" ) );
	}

	
	public DatastoreException( LocalizeableObject message ) {
		super( message );
	}


	public DatastoreException( Throwable rootCause ) {
		super( rootCause,
			   new LocalizedString( "Error", "Datastore access problem" ) );
	}


	public DatastoreException( Throwable rootCause,
			LocalizeableObject message )
	{
		super( rootCause, message );
	}

}
