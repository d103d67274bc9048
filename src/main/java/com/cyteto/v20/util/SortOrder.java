package com.cyteto.v20.util;

/**
 * Sort order of a list column.
 */
public enum SortOrder {

	ASCENDING,
	DESCENDING,
	UNSORTED

}
