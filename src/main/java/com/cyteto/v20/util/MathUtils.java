package com.cyteto.v20.util;

import java.math.BigDecimal;

/**
 * Arithmetic on doubles without binary rounding noise: 0.1 + 0.2 gives 0.3 rather than
 * 0.30000000000000004.
 */
public class MathUtils {

	/**
	 * True when a and b differ by at most delta.
	 */
	public static boolean equal( double a, double b, double delta ) {
		if( a == b ) {
			return true;
		}
		return Math.abs( a - b ) <= delta;
	}


	public static double add( double a, double b ) {
		if( !isFinite( a ) || !isFinite( b ) ) {
			return a + b;
		}
		return BigDecimal.valueOf( a ).add( BigDecimal.valueOf( b ) ).doubleValue();
	}


	public static double multiply( double a, double b ) {
		if( !isFinite( a ) || !isFinite( b ) ) {
			return a * b;
		}
		return BigDecimal.valueOf( a ).multiply( BigDecimal.valueOf( b ) ).doubleValue();
	}


	/**
	 * NaN and the infinities have no decimal form, so they are left to plain double arithmetic.
	 */
	private static boolean isFinite( double d ) {
		return !Double.isNaN( d ) && !Double.isInfinite( d );
	}

}
