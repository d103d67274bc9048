package com.cyteto.v20.datastore;

/**
 * How the words of a search expression are combined.
 */
public enum SearchMode {

	/**
	 * A match must contain every word.
	 */
	ALL,

	/**
	 * A match must contain at least one word.
	 */
	ANY

}
