/*
 * Formats and parses whole and decimal numbers through two shared DecimalFormat instances built
 * from fixed patterns, and adds integer rounding and a wrapping long counter step. Every method
 * that touches the shared formatters is static synchronized, so those calls queue on the class
 * lock because a DecimalFormat keeps mutable state between calls.
 */
package com.cyteto.v20.util;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.function.LongUnaryOperator;

public class NumberUtils
{
	
	
	
	/**
	 * Neither pattern has a grouping separator, so 12345 formats as 12345; the number pattern
	 * prints at most six fraction digits, so 1.5 gives 1.5 and 2.0 gives 2.
	 */
	private static final String STANDARD_INT_FORMAT_PATTERN = "####";
	private static final String STANDARD_NUMBER_FORMAT_PATTERN = "####.######";
	
	/**
	 * Built once at class load and shared by every formatInt, parseInt, formatNumber and
	 * parseNumber call.
	 */
	private static final NumberFormat internalIntFormatter = standardIntFormat ();
	private static final NumberFormat internalNumberFormatter =
		standardNumberFormat ();


	
	/**
	 * Returns a new DecimalFormat on each call, separate from the shared internalIntFormatter.
	 */
	public static NumberFormat standardIntFormat ()
	{
		
		return new DecimalFormat (STANDARD_INT_FORMAT_PATTERN);
		
	}



	/**
	 * The argument is unboxed first, so a null Integer throws NullPointerException.
	 */
	synchronized public static String formatInt (Integer number)
	{
		
		return formatInt (number.intValue ());
		
	}
	


	synchronized public static String formatInt (Long number)
	{
		
		return formatInt (number.longValue ());
		
	}
	

	
	synchronized public static String formatInt (int number)
	{
		
		return internalIntFormatter.format (number);
		
	}
	


	synchronized public static String formatInt (long number)
	{
		
		return internalIntFormatter.format (number);
		
	}
	

	
	synchronized public static Number parseInt (String text)
		throws ParseException
	{
		
		return internalIntFormatter.parse (text);
		
	}
	
	
	
	public static NumberFormat standardNumberFormat ()
	{
		
		return new DecimalFormat (STANDARD_NUMBER_FORMAT_PATTERN);
		
	}


	
	synchronized public static String formatNumber (Number number)
	{
		
		return formatNumber (number.doubleValue ());
		
	}
	
	
	
	synchronized public static String formatNumber (double number)
	{
		
		return internalNumberFormatter.format (number);
		
	}
	

	
	synchronized public static Number parseNumber (String text)
		throws ParseException
	{
		
		return internalNumberFormatter.parse (text);
		
	}
	
	
	
	/**
	 * Adding 0.5 before the int cast truncates rounds halves up for positive values: roundInt(17,
	 * 5) gives (int)3.9 * 5 = 15 and roundInt(18, 5) gives (int)4.1 * 5 = 20.
	 */
	public static int roundInt (int number, int roundTo)
	{
		
		return (int)( (double)number / roundTo + 0.5 ) * roundTo;
		
	}
	
	
	
	/**
	 * Steps x to x + 1 but returns 0 instead of overflowing to Long.MIN_VALUE when x is
	 * Long.MAX_VALUE, so non-negative inputs stay non-negative.
	 */
	public static LongUnaryOperator INCREMENT_POSITIVE_AND_WRAP =
		x -> x == Long.MAX_VALUE ? 0 : x + 1;
	
	
}
