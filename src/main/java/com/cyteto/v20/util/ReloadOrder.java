package com.cyteto.v20.util;

import com.cyteto.v20.application.components.OrderedReloadable;

import java.io.Serializable;
import java.util.Comparator;

import org.picocontainer.ComponentAdapter;

/**
 * Orders the components of a container for reloading and starting: components that implement
 * OrderedReloadable by their order (lower first), all others before them with order 0. Components
 * with the same order are sorted by key, so two different adapters never compare as equal.
 */
public class ReloadOrder implements Comparator<ComponentAdapter>, Serializable {

	private static final long serialVersionUID = 1L;


	@Override
	public int compare( ComponentAdapter a1, ComponentAdapter a2 ) {
		if( a1 == a2 ) {
			return 0;
		}
		int result = Integer.compare( getOrder( a1 ), getOrder( a2 ) );
		if( result == 0 ) {
			result = String.valueOf( a1.getComponentKey() ).compareTo( String.valueOf( a2.getComponentKey() ) );
		}
		if( result == 0 ) {
			result = Integer.compare( System.identityHashCode( a1 ), System.identityHashCode( a2 ) );
		}
		return result;
	}


	private static int getOrder( ComponentAdapter adapter ) {
		if( OrderedReloadable.class.isAssignableFrom( adapter.getComponentImplementation() ) ) {
			return ( (OrderedReloadable) adapter.getComponentInstance() ).getOrder();
		}
		return 0;
	}

}
