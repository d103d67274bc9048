/*
 * Checked import error that writes its localized message to the given logger at error level while
 * it is being built, with or without a wrapped root cause.
 */
package com.cyteto.v20.document.importProcessor;

import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.locale.LocalizedString;

import org.apache.log4j.Logger;

public class ImportException extends BsmException {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Both the logger and the message are used here, so neither may be null.
	 */
	public ImportException( Logger logger, Throwable rootCause, LocalizedString localizedMessage ) {
		super( rootCause, localizedMessage );
		logger.error( localizedMessage.toString() );
	}
	
	public ImportException( Logger logger, LocalizedString localizedMessage ) {
		super( localizedMessage );
		logger.error( localizedMessage.toString() );
	}
	

}
