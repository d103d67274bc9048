package com.cyteto.v20.application.impl;

import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.Translator;

/**
 * Common type of the checked and unchecked exceptions of BSM: an exception with a localizable
 * message and a root cause.
 */
public interface BsmExceptions {

	Throwable getRootCause ();

	LocalizeableObject getMessageObject ();

	/**
	 * @return the message translated by the given translator, followed by the root cause
	 */
	String getLocalizedMessage ( Translator translator );

	/**
	 * Same as getLocalizedMessage( translator ).
	 */
	default String toString ( Translator translator )
	{
		return getLocalizedMessage( translator );
	}

}
