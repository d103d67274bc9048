package com.cyteto.v20.datastore;

import com.cyteto.v20.application.BsmRuntimeException;
import com.cyteto.v20.locale.LocalizedString;

/**
 * Thrown when a query cannot be expressed in the datastore's own query language and would need
 * evaluation in Java, which the calling operation does not support.
 */
public class QueryTooComplexException
	extends BsmRuntimeException {

	private static final long serialVersionUID = 1L;


	public QueryTooComplexException( Query query ) {
		super( new LocalizedString( "Error", "Query too complex: '$0'", String.valueOf( query ) ) );
	}

}
