package com.cyteto.v20.document.util;

import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.locale.LocalizedString;

/**
 * Thrown when an object cannot be converted to or from a Value because its type has no Value
 * counterpart.
 */
public class UnsupportedValueTypeException extends BsmException {

	private static final long serialVersionUID = 1L;

	public UnsupportedValueTypeException( String message ) {
		super( new LocalizedString( null, message ) );
	}

}
