/*
 * Exception that carries a localized message and hands it unchanged to BsmException.
 */
package com.cyteto.v20.util;

import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.locale.LocalizedString;

public class TimeoutException extends BsmException {


	private static final long	serialVersionUID	= 1L;


	public TimeoutException( LocalizedString message ) {
		super( message );
	}


}
