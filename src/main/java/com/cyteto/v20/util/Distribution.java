package com.cyteto.v20.util;

/**
 * Distributes a total over buckets: add the buckets, call distribute, then read each bucket's share.
 */
public interface Distribution {

	/**
	 * Adds a bucket without a size limit.
	 */
	void addBucket( Object key );

	void addBucket( Object key, double size );

	void distribute( double total );

	double getBucket( Object key );

	/**
	 * The part of the total that did not fit into the buckets.
	 */
	double getOverflow();

}
