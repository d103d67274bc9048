package com.cyteto.v20.util.match;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Decides whether an object matches a criterion.
 */
public interface Matcher<T>
{

	boolean matches( T object );



	/**
	 * The objects of the collection that match.
	 */
	default Iterator<T> findMatching( Collection<? extends T> objects )
	{
		List<T> result = new ArrayList<T>();
		for ( T object : objects ) {
			if ( matches( object ) ) {
				result.add( object );
			}
		}
		return result.iterator();
	}



	/**
	 * The entries of the map whose keys match.
	 */
	default <V> Iterator<Map.Entry<T, V>> findMatching( Map<T, V> map )
	{
		List<Map.Entry<T, V>> result = new ArrayList<Map.Entry<T, V>>();
		for ( Map.Entry<T, V> entry : map.entrySet() ) {
			if ( matches( entry.getKey() ) ) {
				result.add( entry );
			}
		}
		return result.iterator();
	}

}
