/*
 * BitSet whose methods return a copy with one bit inserted or removed, shifting the later bits by
 * one position. Both methods leave this set unchanged and scan up to size(), the allocated
 * capacity, not only up to the highest set bit.
 */
package com.cyteto.v20.util;

import java.util.BitSet;

/**
 * A <code>BitSet</code> with additional methods.
 */

@Deprecated
public class ExtendedBitSet extends BitSet {


	private static final long serialVersionUID = -4431276774813984290L;

	public ExtendedBitSet() {
		super();
	}

	public ExtendedBitSet(int size) {
		super(size);
	}

	/**
	 * Example: bits {0,2} with insertBit(1, true) give {0,1,3}.
	 */
	public ExtendedBitSet insertBit(int index, boolean value) {
		ExtendedBitSet result = new ExtendedBitSet(size() + 1);
		for (int i = 0; i < index; i++) {
			if (get(i)) {
				result.set(i);
			}
		}
		if (value) {
			result.set(index);
		}
		for (int i = index; i < size(); i++) {
			if (get(i)) {
				result.set(i + 1);
			}
		}
		return result;
	}

	/**
	 * Bits after index move down by one. Example: bits {0,2,3} with removeBit(2) give {0,2}.
	 */
	public ExtendedBitSet removeBit(int index) {
		ExtendedBitSet result = new ExtendedBitSet(size() + 1);
		for (int i = 0; i < index; i++) {
			if (get(i)) {
				result.set(i);
			}
		}
		for (int i = index + 1; i < size(); i++) {
			if (get(i)) {
				result.set(i - 1);
			}
		}
		return result;
	}

}
