package com.cyteto.v20.util.collections;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * Lets an Enumeration be used in a for-each loop. It can be iterated only once.
 */
public class EnumerationIterable<T> implements Iterable<T> {

	private final Enumeration<T> enumeration;

	public EnumerationIterable( Enumeration<T> enumeration ) {
		this.enumeration = enumeration;
	}

	@Override
	public Iterator<T> iterator() {
		return new Iterator<T>() {
			@Override
			public boolean hasNext() {
				return enumeration.hasMoreElements();
			}
			@Override
			public T next() {
				return enumeration.nextElement();
			}
		};
	}
}
