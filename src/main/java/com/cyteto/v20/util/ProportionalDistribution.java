/*
 * Splits a total across keyed buckets in proportion to their sizes. addBucket records the sizes,
 * distribute computes every share into a fresh result map, and getBucket and toString read that
 * map, so distribute must run first or they throw NullPointerException.
 */
package com.cyteto.v20.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ProportionalDistribution implements Distribution {
	
	
	
	protected Map<Object, Double> buckets;
	protected Map<Object, Double> result;
	protected double overflow = 0.0;
	
	
	
	public ProportionalDistribution () {
		
		buckets = new HashMap<Object, Double> ();
		
	}
	
	
	
	public void addBucket (Object key) {
		
		// Only sized buckets are accepted, since each share is computed as size / sum.
		throw new RuntimeException (
			"ProportionalDistribution cannot handle unlimited buckets");
		
	}

	
	
	public void addBucket (Object key, double size) {
		
		buckets.put (key, size);
		
	}
	
	
	
	public void distribute (double total) {
		
		result = new HashMap<Object, Double> ();
		
		double sum = 0.0;
		
		for (Iterator i = buckets.values ().iterator (); i.hasNext ();) {
			
			Double n = (Double)i.next ();
			
			sum += n;
			
		}
		
		for (Iterator i = buckets.keySet ().iterator (); i.hasNext ();) {
			
			Object key = i.next ();
			double size = buckets.get (key).doubleValue ();
			
			// Example: sizes a = 1 and b = 3 with total 8 give sum 4, so a gets 2 and b gets 6; if
			// all sizes are 0, every share is NaN.
			result.put (key, size / sum * total);
			
		}
		
	}
	
	
	
	public double getBucket (Object key) {

		// An unknown key makes get return null, so unboxing it throws NullPointerException.
		return result.get (key).doubleValue ();
		
	}
	
	
	
	/**
	 * Nothing in this class changes overflow, so it reads 0.0 unless a subclass sets it.
	 */
	public double getOverflow () {
		
		return overflow;
		
	}
	
	
	
	public String toString () {
		
		StringBuffer result = new StringBuffer ();
		String sep = "";
		
		for (Iterator i = buckets.keySet ().iterator (); i.hasNext ();) {
			
			Object key = i.next ();
			result.append (sep);
			result.append (key);
			result.append ('=');
			result.append (getBucket (key));
			
			sep = ", ";
			
		}
		
		return result.toString ();
		
		
	}
	
	
	
}
