package com.cyteto.v20.application;

import com.cyteto.v20.application.impl.BsmExceptions;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.util.exception.ExceptionUtils;

/**
 * Checked base exception of the system. It carries an optional root cause and an optional
 * message that is translated when it is shown to the user.
 */
public class BsmException extends Exception implements BsmExceptions
{
	private static final long serialVersionUID = 1L;

	/**
	 * The wrapped exception; may be null. Subclasses may set it after construction.
	 */
	protected Throwable rootCause;

	/**
	 * The message shown in the user's language; may be null.
	 */
	protected LocalizeableObject localizedMessage;


	public BsmException ()
	{
		super();
	}

	public BsmException ( LocalizeableObject localizedMessage )
	{
		super();
		this.localizedMessage = localizedMessage;
	}

	public BsmException ( Throwable rootCause )
	{
		super();
		this.rootCause = rootCause;
	}

	public BsmException ( Throwable rootCause, LocalizeableObject localizedMessage )
	{
		super();
		this.rootCause = rootCause;
		this.localizedMessage = localizedMessage;
	}


	/**
	 * The wrapped exception, or null.
	 */
	@Override
	public Throwable getRootCause ()
	{
		return rootCause;
	}

	/**
	 * The cause is the root cause, also when a subclass sets the field directly.
	 */
	@Override
	public synchronized Throwable getCause ()
	{
		return rootCause;
	}

	/**
	 * The message object, or null.
	 */
	@Override
	public LocalizeableObject getMessageObject ()
	{
		return localizedMessage;
	}

	/**
	 * The innermost wrapped exception that is not a BsmException itself; this exception when
	 * nothing is wrapped.
	 */
	public Throwable getOriginalException ()
	{
		Throwable original = this;
		while ( original instanceof BsmException && ( ( BsmException ) original ).rootCause != null
				&& ( ( BsmException ) original ).rootCause != original )
		{
			original = ( ( BsmException ) original ).rootCause;
		}
		return original;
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
	 * Same as getLocalizedMessage( translator ).
	 */
	public String toString ( Translator translator )
	{
		return getLocalizedMessage( translator );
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
