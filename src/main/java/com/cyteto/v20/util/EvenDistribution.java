package com.cyteto.v20.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Distributes a given value to buckets which can be limited in capacity by the amount desired.
 * Capacity is evenly spent up to the limit.
 * Overflow will be reported for capacities not used up because of desired limits per bucket.
 */

public class EvenDistribution implements Distribution {

	/**
	 * Buckets are walked in bucketsBySize key order. The insertion count in each key keeps equal
	 * sizes from overwriting each other. Unlimited buckets are keyed by Double.MAX_VALUE.
	 */
	private Map buckets = new HashMap();
	private SortedMap bucketsBySize = new TreeMap();
	private Map result;
	private double overflow = 0.0;

	public void addBucket(Object key) {
		buckets.put(key, null);
		bucketsBySize.put(new SimpleCompoundComparable(Double.valueOf(Double.MAX_VALUE), Integer.valueOf(bucketsBySize.size())), key);
	}

	public void addBucket(Object key, double size) {
		buckets.put(key, size);
		bucketsBySize.put(new SimpleCompoundComparable(Double.valueOf(size), Integer.valueOf(bucketsBySize.size())), key);
	}

	/**
	 * Each bucket gets an equal share of what is left, capped at its size. The unused rest moves
	 * on to later buckets. Example: limits 10 and 50, one unlimited bucket, total 90: the shares
	 * are 10, 40 and 40, with overflow 0. With limits 10 and 20 only, the shares are 10 and 20,
	 * with overflow 60.
	 */
	public void distribute(double total) {
		result = new HashMap();
		Iterator i = bucketsBySize.values().iterator();
		while (i.hasNext()) {
			Object key = i.next();
			Double size = (Double) buckets.get(key);
			int remaining = buckets.size() - result.size();
			double distribution = total / remaining;
			if ((size != null)) {
				if (distribution > size.doubleValue()) {
					distribution = size.doubleValue();
				}
			}
			result.put(key, Double.valueOf(distribution));
			total -= distribution;
		}
		overflow = total;
	}

	/**
	 * distribute must be called first. Otherwise result is null. An unknown key also throws.
	 */
	public double getBucket(Object key) {
		return ((Double) result.get(key)).doubleValue();
	}

	public double getOverflow() {
		return overflow;
	}

}
