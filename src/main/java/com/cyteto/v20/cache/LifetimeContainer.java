package com.cyteto.v20.cache;

/**
 * Holds items for the lifetime of its owner (e.g. a view) under generated ids, so that they can
 * be found again by the id that was handed out.
 *
 * @param <T> Type of the items.
 */
public interface LifetimeContainer<T> {

	/**
	 * Adds an item and returns the id under which it can be found.
	 */
	String add( T item );

	/**
	 * The item of an id, or null if there is none.
	 */
	T get( String id );

	/**
	 * Removes the item of an id.
	 */
	void remove( String id );

	/**
	 * Removes all items.
	 */
	void clear();

}
