package com.cyteto.v20.gui.layouts;

import com.cyteto.v20.util.SortOrder;

import java.util.Arrays;

/**
 * Sorting of a list column. The byte codes are those of the "Field_n_Sort" entries of a List
 * property: 0 unsorted, 1 ascending, 2 descending.
 */
public enum Sort {

	UNSORTED,

	ASCENDING,

	DESCENDING;

	/**
	 * Any code other than 1 and 2 gives UNSORTED.
	 */
	public static Sort fromByte( byte code ) {
		switch ( code ) {
			case 1:
				return ASCENDING;
			case 2:
				return DESCENDING;
			default:
				return UNSORTED;
		}
	}

	/**
	 * The sorting of the same name; null and unknown orders give UNSORTED.
	 */
	public static Sort fromSortOrder( SortOrder sortOrder ) {
		if ( sortOrder != null ) {
			for ( Sort sort : values() ) {
				if ( sort.name().equals( sortOrder.name() ) ) {
					return sort;
				}
			}
		}
		return UNSORTED;
	}

	/**
	 * Message for a sort name that names no constant.
	 */
	public static String errorMessage( String sort ) {
		return "Illegal sort \"" + sort + "\", expected one of " + Arrays.toString( values() );
	}

}
