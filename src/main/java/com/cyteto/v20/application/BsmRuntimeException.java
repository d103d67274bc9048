package com.cyteto.v20.application;

import com.cyteto.v20.application.impl.BsmExceptions;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.util.exception.ExceptionUtils;

/**
 * Unchecked counterpart of BsmException: an optional root cause and an optional message that is
 * translated when it is shown to the user.
 */
public class BsmRuntimeException extends RuntimeException implements BsmExceptions
{
	private static final long serialVersionUID = 1L;

	private Throwable rootCause;

	private LocalizeableObject localizedMessage;


	public BsmRuntimeException ( LocalizeableObject localizedMessage )
	{
		super();
		this.localizedMessage = localizedMessage;
	}

	public BsmRuntimeException ( Throwable rootCause )
	{
		super( rootCause );
		this.rootCause = rootCause;
	}

	public BsmRuntimeException ( Throwable rootCause, LocalizeableObject localizedMessage )
	{
		super( rootCause );
		this.rootCause = rootCause;
		this.localizedMessage = localizedMessage;
	}


	@Override
	public Throwable getRootCause ()
	{
		return rootCause;
	}

	@Override
	public LocalizeableObject getMessageObject ()
	{
		return localizedMessage;
	}

	/**
	 * The message and the root cause, translated with the given translator (may be null).
	 */
	@Override
	public String getLocalizedMessage ( Translator translator )
	{
		return ExceptionUtils.getLocalizedMessage( this, translator );
	}

	/**
	 * The untranslated message including the root cause.
	 */
	@Override
	public String getMessage ()
	{
		return getLocalizedMessage( ( Translator ) null );
	}
}
