package com.cyteto.v20.util.collections;

import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * Lets a StringTokenizer be used in a for-each loop. It can be iterated only once.
 */
public class StringTokenizerIterable implements Iterable<String> {

	private final StringTokenizer tokenizer;

	public StringTokenizerIterable( StringTokenizer tokenizer ) {
		this.tokenizer = tokenizer;
	}

	@Override
	public Iterator<String> iterator() {
		return new Iterator<String>() {
			@Override
			public boolean hasNext() {
				return tokenizer.hasMoreTokens();
			}
			@Override
			public String next() {
				return tokenizer.nextToken();
			}
		};
	}
}
