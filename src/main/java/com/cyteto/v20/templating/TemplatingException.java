/*
 * Exception for templating failures, carrying an optional root cause and a localized message; each
 * of the four constructors passes straight to the matching BsmException constructor.
 */
package com.cyteto.v20.templating;

import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.locale.LocalizedString;

public class TemplatingException
	extends BsmException
{


	private static final long serialVersionUID = 1L;


	public TemplatingException() {
		super();
	}

	public TemplatingException(LocalizedString localizedMessage) {
		super(localizedMessage);
	}

	public TemplatingException(Throwable rootCause) {
		super(rootCause);
	}

	public TemplatingException(Throwable rootCause,
			LocalizedString localizedMessage) {
		super(rootCause, localizedMessage);
	}



}
