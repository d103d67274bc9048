package com.cyteto.v20.cache;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Cache which keeps its values by soft references, so the garbage collector may drop them when
 * memory runs short. A dropped value reads as missing.
 *
 * @param <K> Key type.
 * @param <V> Value type.
 */
public class MemorySensitiveCache<K, V> {

	private final Map<K, SoftReference<V>> map = new HashMap<K, SoftReference<V>>();


	public synchronized V get( K key ) {
		SoftReference<V> reference = map.get( key );
		if ( reference == null )
			return null;
		V value = reference.get();
		if ( value == null )
			map.remove( key );
		return value;
	}

	public synchronized void put( K key, V value ) {
		map.put( key, new SoftReference<V>( value ) );
	}

}
