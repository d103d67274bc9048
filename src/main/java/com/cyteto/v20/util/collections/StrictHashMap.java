/*
 * Behaves as HashMap; StrictMap adds only nonstrict(), returning this map.
 */
package com.cyteto.v20.util.collections;

import java.util.HashMap;
import java.util.Map;

/**
 * HashMap implementation of StrictMap.
 */
public class StrictHashMap<K, V> extends HashMap<K, V> implements StrictMap<K, V> {

	private static final long serialVersionUID = 1L;

	public StrictHashMap() {
		super();
	}

	/**
	 * Starts with a copy of the given map's entries.
	 */
	public StrictHashMap( Map<? extends K, ? extends V> map ) {
		super( map );
	}
}
