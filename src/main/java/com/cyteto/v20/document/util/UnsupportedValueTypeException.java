package com.cyteto.v20.document.util;

/**
 * Thrown when an object cannot be converted to or from a Value because its type has no Value
 * counterpart.
 */
public class UnsupportedValueTypeException extends Exception {

	private static final long serialVersionUID = 1L;

	public UnsupportedValueTypeException( String message ) {
		super( message );
	}

}
