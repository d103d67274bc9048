package com.cyteto.v20.util;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A key made of several parts, e.g. (client id, name). Two keys are equal when they have the same
 * class and all parts are equal in order, so it can be used as a map key.
 */
public class SimpleCompoundKey implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Object[] keys;


	public SimpleCompoundKey( Object... keys ) {
		this.keys = keys == null ? new Object[0] : keys.clone();
	}


	/**
	 * @return the part at the given position, in the order given to the constructor
	 */
	public Object get( int index ) {
		return keys[index];
	}


	/**
	 * Same as {@link #get(int)}.
	 */
	public Object getKey( int index ) {
		return get( index );
	}


	protected int size() {
		return keys.length;
	}


	@Override
	public boolean equals( Object o ) {
		if( o == this ) {
			return true;
		}
		if( o == null || o.getClass() != getClass() ) {
			return false;
		}
		return Arrays.equals( keys, ( (SimpleCompoundKey) o ).keys );
	}


	@Override
	public int hashCode() {
		return Arrays.hashCode( keys );
	}

}
