package com.cyteto.v20.importing;

/**
 * Determines how to handle empty cells when importing values.
 */
public enum EmptyCellImport {

	/**
	 * Ignore pairs with a placeholder that keeps values, Import with one that removes them.
	 */
	Ignore,
	Import
	
}
