package com.cyteto.v20.util;

/**
 * A key of several parts with a natural ordering, compared part by part.
 */
public interface CompoundComparable extends Comparable<CompoundComparable> {

	/**
	 * Sorts before every other compound comparable.
	 */
	SimpleCompoundComparable MINIMUM = new SimpleCompoundComparable();

}
