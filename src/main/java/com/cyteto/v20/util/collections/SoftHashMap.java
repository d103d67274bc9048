package com.cyteto.v20.util.collections;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A map that holds its values through soft references, so the garbage collector may drop
 * entries when memory runs low. A dropped entry reads as absent. Suitable as a cache.
 */
public class SoftHashMap<K, V> extends AbstractMap<K, V> {

	private final Map<K, SoftValue<K, V>> map = new HashMap<>();
	private final ReferenceQueue<V> queue = new ReferenceQueue<>();

	private static class SoftValue<K, V> extends SoftReference<V> {
		private final K key;

		SoftValue( V value, K key, ReferenceQueue<V> queue ) {
			super( value, queue );
			this.key = key;
		}
	}

	/**
	 * Removes the entries whose values have been collected.
	 */
	@SuppressWarnings( "unchecked" )
	private void expunge() {
		SoftValue<K, V> ref;
		while ( ( ref = (SoftValue<K, V>) queue.poll() ) != null ) {
			if ( map.get( ref.key ) == ref ) {
				map.remove( ref.key );
			}
		}
	}

	@Override
	public V get( Object key ) {
		expunge();
		SoftValue<K, V> ref = map.get( key );
		if ( ref == null ) {
			return null;
		}
		V value = ref.get();
		if ( value == null ) {
			map.remove( key );
		}
		return value;
	}

	@Override
	public V put( K key, V value ) {
		expunge();
		SoftValue<K, V> old = map.put( key, new SoftValue<>( value, key, queue ) );
		return old == null ? null : old.get();
	}

	@Override
	public V remove( Object key ) {
		expunge();
		SoftValue<K, V> old = map.remove( key );
		return old == null ? null : old.get();
	}

	@Override
	public void clear() {
		map.clear();
		expunge();
	}

	@Override
	public int size() {
		expunge();
		return map.size();
	}

	/**
	 * A snapshot of the entries whose values are still reachable.
	 */
	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		expunge();
		Set<Map.Entry<K, V>> entries = new HashSet<>();
		for ( Map.Entry<K, SoftValue<K, V>> entry : map.entrySet() ) {
			V value = entry.getValue().get();
			if ( value != null ) {
				entries.add( new AbstractMap.SimpleEntry<>( entry.getKey(), value ) );
			}
		}
		return entries;
	}
}
