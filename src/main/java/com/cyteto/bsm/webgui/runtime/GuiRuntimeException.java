/*
 * Wraps either a localized message or a root cause in the application exception, passing null for
 * whichever argument a constructor lacks.
 */
package com.cyteto.bsm.webgui.runtime;

import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.locale.LocalizedString;

public class GuiRuntimeException extends BsmException {
	private static final long serialVersionUID = 1L;
	
	public GuiRuntimeException(LocalizedString localizedMessage) {
		super(null, localizedMessage);
	}
	
	public GuiRuntimeException(Throwable rootCause) {
		super(rootCause, null);
	}
	
}
