package com.cyteto.v20.util;

import java.util.Comparator;

public class ComparableUtils {
	
	
	/**
	 * The compareTo method of the Comparable interface might throw a ClassCastException,
	 * if the class of the compared object is not a subclass of this' comparators class.
	 * If both objects are Numbers, this method compares their double values instead.
	 * Otherwise the exception is rethrown. Null is considered smaller than any other value.
	 */
	public static int compare( Comparable comparable1, Comparable comparable2 ) {
		
		// Null sorts before any value and two nulls are equal, so null never reaches compareTo.
		try {
		
			if ( comparable1 == null ) {
				if ( comparable2 == null ) {
					return 0;
				} else {
					return -1;
				}
			} else if ( comparable2 == null ) {
				return 1;
			} else {
				return comparable1.compareTo( comparable2 );
			}
		
		} catch ( ClassCastException ex ) {
			// Mixed Number types such as Integer and Long are compared as doubles. Longs above
			// 2^53 can lose precision and compare as equal.
			if ( ( comparable1 instanceof Number ) && ( comparable2 instanceof Number ) ) {
				return Double.valueOf( ( (Number) comparable1 ).doubleValue() ).compareTo( ( (Number) comparable2 ).doubleValue() );
			} else {
				throw ex;
			}
		}
		
	}
	
	
	/**
	 * The compare method of the comparator might throw a ClassCastException,
	 * if the class of the compared object is not a subclass of this' comparators class.
	 * If both objects are Numbers, this method compares their double values instead.
	 * Otherwise the exception is rethrown. Null is considered smaller than any other value.
	 */
	public static <T extends Comparable<T>> int compare( T comparable1, T comparable2, Comparator<T> comparator ) {
	
		try {
		
			if ( comparable1 == null ) {
				if ( comparable2 == null ) {
					return 0;
				} else {
					return -1;
				}
			} else if ( comparable2 == null ) {
				return 1;
			} else {
				// The comparator sees only non-null arguments; nulls are ordered here.
				return comparator.compare( comparable1, comparable2 );
			}
		
		} catch ( ClassCastException ex ) {
			if ( ( comparable1 instanceof Number ) && ( comparable2 instanceof Number ) ) {
				return Double.valueOf( ( (Number) comparable1 ).doubleValue() ).compareTo( ( (Number) comparable2 ).doubleValue() );
			} else {
				throw ex;
			}
		}
		
	}
	
	
	/**
	 * Unlike compare, null here means absent and is ignored, so null comes back only if both are
	 * null. On a tie the first argument wins.
	 */
	public static <T extends Comparable<T>> T getMin( T comparable1, T comparable2 ) {
		if ( comparable1 == null ) {
			return comparable2;
		} else if ( comparable2 == null ) {
			return comparable1;
		} else if ( comparable1.compareTo( comparable2 ) <= 0 ) {
			return comparable1;
		} else {
			return comparable2;
		}
	}
	

	/**
	 * Null is ignored as in getMin; on a tie the first argument wins.
	 */
	public static <T extends Comparable<T>> T getMax( T comparable1, T comparable2 ) {
		if ( comparable1 == null ) {
			return comparable2;
		} else if ( comparable2 == null ) {
			return comparable1;
		} else if ( comparable1.compareTo( comparable2 ) >= 0 ) {
			return comparable1;
		} else {
			return comparable2;
		}
	}
	
	
	public static <T extends Comparable<T>> T getMin( T comparable1, T comparable2, T comparable3 ) {
		// The null padding is ignored by the five-argument form.
		return getMin( comparable1, comparable2, comparable3, null, null );
	}
	

	public static <T extends Comparable<T>> T getMax( T comparable1, T comparable2, T comparable3 ) {
		return getMax( comparable1, comparable2, comparable3, null, null );
	}
	
	
	public static <T extends Comparable<T>> T getMin( T comparable1, T comparable2, T comparable3, T comparable4 ) {
		return getMin( comparable1, comparable2, comparable3, comparable4, null );
	}
	

	public static <T extends Comparable<T>> T getMax( T comparable1, T comparable2, T comparable3, T comparable4 ) {
		return getMax( comparable1, comparable2, comparable3, comparable4, null );
	}
	
	
	public static <T extends Comparable<T>> T getMin( T comparable1, T comparable2, T comparable3, T comparable4, T comparable5 ) {
		// Starting from null works because the two-argument getMin ignores null. All nulls give
		// null.
		T result = null;
		result = getMin( result, comparable1 );
		result = getMin( result, comparable2 );
		result = getMin( result, comparable3 );
		result = getMin( result, comparable4 );
		result = getMin( result, comparable5 );
		return result;
	}
	

	public static <T extends Comparable<T>> T getMax( T comparable1, T comparable2, T comparable3, T comparable4, T comparable5 ) {
		// Same null handling as the five-argument getMin.
		T result = null;
		result = getMax( result, comparable1 );
		result = getMax( result, comparable2 );
		result = getMax( result, comparable3 );
		result = getMax( result, comparable4 );
		result = getMax( result, comparable5 );
		return result;
	}
	

	/**
	 * Nulls are skipped before the comparator is called, so it never sees one.
	 */
	public static <T extends Comparable<T>> T getMax( T comparable1, T comparable2, Comparator<T> comparator ) {
		if ( comparable1 == null ) {
			return comparable2;
		} else if ( comparable2 == null ) {
			return comparable1;
		} else if ( comparator.compare( comparable1, comparable2 ) >= 0 ) {
			return comparable1;
		} else {
			return comparable2;
		}
	}
	
	
	public static <T extends Comparable<T>> T getMin( T comparable1, T comparable2, Comparator<T> comparator ) {
		if ( comparable1 == null ) {
			return comparable2;
		} else if ( comparable2 == null ) {
			return comparable1;
		} else if ( comparator.compare( comparable1, comparable2 ) <= 0 ) {
			return comparable1;
		} else {
			return comparable2;
		}
	}
	
	
}
