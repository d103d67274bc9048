package com.cyteto.v20.application;

import com.cyteto.v20.util.DateTime;

import java.text.NumberFormat;
import java.util.Collection;

/**
 * Provide money exchange.
 * 
 * 
 */

public interface MoneyExchange {

	
	/**
	 * @return List of defined currencies.
	 */
	
	public Collection<String> getCurrencies ();
	
	
	/**
	 * Default currency.
	 * 
	 * @return Default currency or null if not defined.
	 */
	
	public String getDefaultCurrency ();
	
	
	/**
	 * Alternative currency.
	 * 
	 * @return Alternative currency or null if not defined.
	 */
	
	public String getAlternativeCurrency ();
	

	/**
	 * Convert amount from one currency into another at a given point in time.
	 * 
	 * @param amount Amount to be converted.
	 * @param from Currency from which to convert.
	 * @param to Currency to which to convert.
	 * @param dateTime Point in time for which the rate has to be evaluated.
	 * @return Converted amount. If rounding is needed, then apply the double precision of the resulting (to) currency.
	 * @throws NoExchangeRateException if the exchange rate cannot be found.
	 */
	
	public double convert (
			double amount,
			String from,
			String to,
			DateTime dateTime) throws NoExchangeRateException;
	
	
	/**
	 * Precision (number of decimal places).
	 * 
	 * @param currency Currency.
	 * @return Number of decimal places.
	 */
	
	public int getPrecision (String currency);

	
	/**
	 * Formats a value with currency using the current language.
	 * 
	 * @param value The value.
	 * @param currency The currency
	 * @return Formatted text.
	 */
	
	public String format (double value, String currency);

	
	/**
	 * Formats a value with currency using a language augmentation.
	 * 
	 * @param value The value.
	 * @param currency The currency
	 * @param augmentation The augmentation.
	 * @return Formatted text.
	 */
	
	public String format (double value, String currency, NumberFormat augmentation);

	
	/**
	 * Formats a value with currency using a language augmentation.
	 * 
	 * @param value The value.
	 * @param precision Number of digits.
	 * @param augmentation The augmentation.
	 * @return Formatted text.
	 */
	
	public String format (double value, int precision, NumberFormat augmentation);

	
}
