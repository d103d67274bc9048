package com.cyteto.v20.util.collections;

import java.util.Set;

/**
 * A Set whose declarations always carry the type of its elements.
 */
public interface StrictSet<E> extends Set<E> {


	/**
	 * This set as plain Set, for methods that take a Collection.
	 */
	default Set<E> nonstrict() {
		return this;
	}


}
