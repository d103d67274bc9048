package com.cyteto.bsm.api.rest;

import com.cyteto.v20.locale.LocalizedString;

/**
 * A failure of a REST call that carries the status code the reply gets (see
 * {@link Reply#Reply(Exception, com.cyteto.v20.locale.Translator)}).
 */
public class RestException extends Exception {

	private static final long serialVersionUID = 1L;

	private final StatusCode statusCode;

	public RestException(StatusCode statusCode, String message) {
		super(message);
		this.statusCode = statusCode;
	}

	/**
	 * The message is given in the default language.
	 */
	public RestException(StatusCode statusCode, LocalizedString message) {
		this(statusCode, message.toString());
	}

	public StatusCode getStatusCode() {
		return statusCode;
	}

}
