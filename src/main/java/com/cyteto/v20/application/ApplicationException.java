/*
 * Signals an application failure carrying an optional localized message and root cause, each
 * passed on to BsmException; a plain string is wrapped as a LocalizedString with a null first
 * argument.
 */
package com.cyteto.v20.application;

import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;

public class ApplicationException extends BsmException
{
	private static final long serialVersionUID = 1L;

	public ApplicationException ()
	{
		super();
	}

	public ApplicationException ( LocalizeableObject message )
	{
		super( message );
	}

	public ApplicationException ( Throwable rootCause )
	{
		super( rootCause );
	}

	public ApplicationException ( Throwable rootCause, LocalizeableObject message )
	{
		super( rootCause, message );
	}

	public ApplicationException ( String message )
	{
		super(  new LocalizedString( null, message ) );
	}
}
