package com.cyteto.v20.datastore;

/**
 * Receives the rows of a find, one at a time.
 */
public interface FindIterator {

	/**
	 * @return STOP to end the find, CONTINUE for the next row
	 */
	public IteratorControl iterate( FindRow row );

}
