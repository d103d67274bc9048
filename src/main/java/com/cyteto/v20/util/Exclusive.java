/*
 * Holds a value of exactly one of two types. The factories reject null and set the other side to
 * null, so exactly one of isFirst and isSecond is true, and the getter for the absent side throws
 * NoSuchElementException.
 */
package com.cyteto.v20.util;

import java.util.NoSuchElementException;

/**
 * A value of exactly one of two classes.
 * <code>Exclusive</code> is immutable; therefore it is thread safe.
 */

public class Exclusive<F, S> {

	private final F first;
	private final S second;

	/**
	 * Private, so that only the factories create instances and exactly one field is non-null.
	 */
	private Exclusive(F first, S second) {
		this.first = first;
		this.second = second;
	}

	public static<F, S> Exclusive<F, S> ofFirst(F first) {
		if (first == null) {
			throw new NullPointerException();
		}
		return new Exclusive<F, S>(first, null);
	}

	public static<F, B> Exclusive<F, B> ofSecond(B second) {
		if (second == null) {
			throw new NullPointerException();
		}
		return new Exclusive<F, B>(null, second);
	}

	public boolean isFirst() {
		return first != null;
	}

	public boolean isSecond() {
		return second != null;
	}

	public F getFirst() {
		if (first == null) {
			throw new NoSuchElementException();
		}
		return first;
	}

	public S getSecond() {
		if (second == null) {
			throw new NoSuchElementException();
		}
		return second;
	}

}
