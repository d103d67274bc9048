package com.cyteto.v20.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps its items in memory; they live as long as the container.
 *
 * @param <T> Type of the items.
 */
public class SimpleLifetimeContainer<T> implements LifetimeContainer<T> {

	private final Map<String, T> items = new HashMap<String, T>();

	private int nextId = 0;


	@Override
	public synchronized String add( T item ) {
		String id = "c" + ( nextId++ );
		items.put( id, item );
		return id;
	}

	@Override
	public synchronized T get( String id ) {
		return id == null ? null : items.get( id );
	}

	@Override
	public synchronized void remove( String id ) {
		items.remove( id );
	}

	@Override
	public synchronized void clear() {
		items.clear();
	}

}
