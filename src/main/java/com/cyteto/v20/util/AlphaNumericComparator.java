/*
 * Walks both strings in step, comparing whole digit runs by value and other characters by lower
 * case. If everything matched, the string with more characters left sorts after, and an exact
 * comparison breaks the last ties.
 */
package com.cyteto.v20.util;

import java.math.BigInteger;
import java.util.Comparator;

/**
 * Orders strings so that runs of digits compare by their numeric value: "Item 9" comes before
 * "Item 10". Other characters compare case-insensitively, then by case. Null sorts first.
 */
public class AlphaNumericComparator implements Comparator<String>
{



	@Override
	public int compare( String s1, String s2 )
	{
		if ( s1 == null || s2 == null ) {
			return s1 == s2 ? 0 : ( s1 == null ? -1 : 1 );
		}
		int i1 = 0;
		int i2 = 0;
		while ( i1 < s1.length() && i2 < s2.length() ) {
			char c1 = s1.charAt( i1 );
			char c2 = s2.charAt( i2 );
			if ( Character.isDigit( c1 ) && Character.isDigit( c2 ) ) {
				int end1 = endOfDigits( s1, i1 );
				int end2 = endOfDigits( s2, i2 );
				// BigInteger takes digit runs of any length without overflow: "Item 9" against
				// "Item 10" compares 9 with 10 and returns a negative result.
				int result = new BigInteger( s1.substring( i1, end1 ) ).compareTo( new BigInteger( s2.substring( i2, end2 ) ) );
				if ( result != 0 ) {
					return result;
				}
				i1 = end1;
				i2 = end2;
			}
			else {
				int result = Character.compare( Character.toLowerCase( c1 ), Character.toLowerCase( c2 ) );
				if ( result != 0 ) {
					return result;
				}
				i1++;
				i2++;
			}
		}
		// Trace: "a1" and "a01" match as 1 and 1 with nothing left, so compareTo decides and "a01"
		// comes first; "Abc" and "abc" also reach compareTo, upper case first.
		int result = ( s1.length() - i1 ) - ( s2.length() - i2 );
		return result != 0 ? result : s1.compareTo( s2 );
	}



	/**
	 * Called only at a digit, so the run it ends is at least one character long.
	 */
	private static int endOfDigits( String s, int start )
	{
		int end = start;
		while ( end < s.length() && Character.isDigit( s.charAt( end ) ) ) {
			end++;
		}
		return end;
	}

}
