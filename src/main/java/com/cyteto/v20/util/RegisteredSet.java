package com.cyteto.v20.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * A set of objects registered somewhere else, e.g. names of collections put into a collection
 * manager. Each object is unregistered when it is removed, when the set is cleared, and at the
 * latest when the set itself is freed.
 */
public abstract class RegisteredSet<T> extends HashSet<T> {

	private static final long serialVersionUID = 1L;


	/**
	 * Undoes the registration of one object of this set.
	 */
	public abstract void unregister( Object object );


	@Override
	public boolean remove( Object object ) {
		boolean removed = super.remove( object );
		if( removed ) {
			unregister( object );
		}
		return removed;
	}


	@Override
	public void clear() {
		List<T> objects = new ArrayList<T>( this );
		super.clear();
		for( T object : objects ) {
			unregister( object );
		}
	}


	@Override
	protected void finalize() throws Throwable {
		clear();
	}

}
