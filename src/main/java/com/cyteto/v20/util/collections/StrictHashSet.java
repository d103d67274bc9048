/*
 * Behaves as HashSet; StrictSet adds only nonstrict(), returning this set.
 */
package com.cyteto.v20.util.collections;

import java.util.HashSet;

/**
 * HashSet implementation of StrictSet.
 */
public class StrictHashSet<E> extends HashSet<E> implements StrictSet<E> {

	private static final long serialVersionUID = 1L;
}
