package com.cyteto.v20.util.collections;

import java.util.Map;

/**
 * A Map whose declarations always carry the types of keys and values.
 */
public interface StrictMap<K, V> extends Map<K, V> {


	/**
	 * This map as plain Map, for methods that take one.
	 */
	default Map<K, V> nonstrict() {
		return this;
	}


}
