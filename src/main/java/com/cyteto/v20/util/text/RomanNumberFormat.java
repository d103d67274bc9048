/*
 * Converts numbers to Roman numerals by greedy subtraction over a descending table of values and
 * symbols, subtractive pairs such as CM and IV included, and parses by walking the same table from
 * the top.
 */
package com.cyteto.v20.util.text;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * Formats whole numbers from 1 to 3999 as Roman numerals (2024 gives "MMXXIV") and parses them
 * back. Other numbers are written in decimal digits.
 */
public class RomanNumberFormat extends NumberFormat
{

	private static final long serialVersionUID = 1L;

	private static final int[] VALUES = { 1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1 };

	private static final String[] SYMBOLS = { "M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I" };



	@Override
	public StringBuffer format( double number, StringBuffer toAppendTo, FieldPosition pos )
	{
		// Fractions are rounded first, so 3.6 is written as IV.
		return format( Math.round( number ), toAppendTo, pos );
	}



	@Override
	public StringBuffer format( long number, StringBuffer toAppendTo, FieldPosition pos )
	{
		if ( number < 1 || number > 3999 ) {
			return toAppendTo.append( number );
		}
		long rest = number;
		// Greedy steps: 1994 takes M (994 left), then CM (94), then XC (4), then IV, giving
		// "MCMXCIV".
		for ( int i = 0; i < VALUES.length; i++ ) {
			while ( rest >= VALUES[ i ] ) {
				toAppendTo.append( SYMBOLS[ i ] );
				rest -= VALUES[ i ];
			}
		}
		return toAppendTo;
	}



	@Override
	public Number parse( String source, ParsePosition parsePosition )
	{
		int index = parsePosition.getIndex();
		long result = 0;
		int symbol = 0;
		// The symbol index only moves forward, so symbols are accepted only in descending order,
		// case ignored. Parsing stops at the first character that fits no remaining symbol and
		// leaves the rest unparsed.
		while ( symbol < SYMBOLS.length && index < source.length() ) {
			if ( source.regionMatches( true, index, SYMBOLS[ symbol ], 0, SYMBOLS[ symbol ].length() ) ) {
				result += VALUES[ symbol ];
				index += SYMBOLS[ symbol ].length();
			}
			else {
				symbol++;
			}
		}
		// When nothing matched at the start position, the error is reported there and null is
		// returned, as NumberFormat.parse expects.
		if ( index == parsePosition.getIndex() ) {
			parsePosition.setErrorIndex( index );
			return null;
		}
		parsePosition.setIndex( index );
		return Long.valueOf( result );
	}

}
