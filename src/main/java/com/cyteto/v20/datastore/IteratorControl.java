package com.cyteto.v20.datastore;

/**
 * What a FindIterator tells the datastore after each row.
 */
public enum IteratorControl {

	/**
	 * Hand on the next row.
	 */
	CONTINUE,

	/**
	 * End the find; no further rows are read.
	 */
	STOP;


	public boolean stop() {
		return this == STOP;
	}

}
