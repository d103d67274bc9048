package com.cyteto.v20.application;

import com.cyteto.v20.locale.LocalizedString;

/**
 * Thrown by a MoneyExchange when no exchange rate is known for the currencies and the date.
 */
public class NoExchangeRateException extends BsmException
{
	private static final long serialVersionUID = 1L;

	public NoExchangeRateException ()
	{
		super( new LocalizedString( "Error", "No Exchange Rate" ) );
	}
}
