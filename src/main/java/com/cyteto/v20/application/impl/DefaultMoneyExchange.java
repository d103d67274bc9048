package com.cyteto.v20.application.impl;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.MoneyExchange;
import com.cyteto.v20.application.NoExchangeRateException;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryManager;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;

import java.text.NumberFormat;
import java.util.Collection;
import java.util.Currency;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The money exchange of a session. The default currency is the system property DefaultCurrency,
 * the alternative currency the system property SecondCurrency (both may be fields of the System
 * config). The defined currencies are these two and the print constants of the Currency documents
 * that the named query "Currencies" yields, where the installation defines that query. No exchange
 * rates are known here, so only an amount in its own currency converts; any other conversion
 * throws NoExchangeRateException. The precision of an ISO 4217 currency code is that of the
 * currency, of any other currency two decimals.
 */
public class DefaultMoneyExchange implements MoneyExchange, ApplicationComponent {

	public static final String DEFAULT_CURRENCY_PROPERTY = "DefaultCurrency";

	public static final String ALTERNATIVE_CURRENCY_PROPERTY = "SecondCurrency";

	private static final int DEFAULT_PRECISION = 2;

	private final Application application;


	public DefaultMoneyExchange( Application application ) {
		this.application = application;
	}


	@Override
	public Collection<String> getCurrencies() {
		Set<String> currencies = new LinkedHashSet<String>();
		add( currencies, getDefaultCurrency() );
		add( currencies, getAlternativeCurrency() );
		QueryManager queryManager = QueryManager.getInstance( application );
		Query query = queryManager == null ? null : queryManager.getQuery( application.getClientId(), "Currencies" );
		if ( query != null ) {
			for ( Document currency : application.perform( query ) ) {
				add( currencies, currency.stringValue( "PrintConstant" ) );
			}
		}
		return currencies;
	}


	private static void add( Set<String> currencies, String currency ) {
		if ( !J.isEmpty( currency ) ) {
			currencies.add( currency );
		}
	}


	@Override
	public String getDefaultCurrency() {
		return System.getProperty( DEFAULT_CURRENCY_PROPERTY );
	}


	@Override
	public String getAlternativeCurrency() {
		return System.getProperty( ALTERNATIVE_CURRENCY_PROPERTY );
	}


	@Override
	public double convert( double amount, String from, String to, DateTime dateTime ) throws NoExchangeRateException {
		if ( from != null && from.equals( to ) ) {
			return amount;
		}
		throw new NoExchangeRateException();
	}


	/**
	 * A null currency stands for the default currency.
	 */
	@Override
	public int getPrecision( String currency ) {
		if ( currency == null ) {
			currency = getDefaultCurrency();
		}
		if ( currency != null ) {
			try {
				int digits = Currency.getInstance( currency ).getDefaultFractionDigits();
				if ( digits >= 0 ) {
					return digits;
				}
			}
			catch ( IllegalArgumentException notAnIsoCode ) {
				// falls back to the default precision
			}
		}
		return DEFAULT_PRECISION;
	}


	/**
	 * The amount alone, with the precision of the currency; callers show the currency beside it.
	 */
	@Override
	public String format( double value, String currency ) {
		return format( value, getPrecision( currency ), null );
	}


	@Override
	public String format( double value, String currency, NumberFormat augmentation ) {
		return format( value, getPrecision( currency ), augmentation );
	}


	/**
	 * Without an augmentation the number format of the session's language is used.
	 */
	@Override
	public String format( double value, int precision, NumberFormat augmentation ) {
		return StringUtils.printPrecision( value, precision, application.getLocale(), augmentation );
	}

}
