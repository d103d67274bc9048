package com.cyteto.v20.util;

import java.io.Serializable;
import java.util.BitSet;

/**
 * The selection flags of the elements of a list, by index. The list passes its size after each
 * change, so the flags move along when elements are inserted or removed.
 */
public class SelectedValues implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Flag of every index not listed in flipped.
	 */
	private boolean all = false;

	/**
	 * Indexes whose flag differs from all.
	 */
	private BitSet flipped = new BitSet();


	public boolean get( int index ) {
		return all ^ flipped.get( index );
	}


	/**
	 * @param size the size of the list
	 */
	public void set( int size, int index, boolean selected ) {
		checkIndex( size, index );
		flipped.set( index, selected ^ all );
	}


	/**
	 * An element was inserted at index: the flags from index on move up by one.
	 *
	 * @param size the size of the list after the insertion
	 */
	public void insert( int size, int index, boolean selected ) {
		checkIndex( size, index );
		for( int i = size - 1; i > index; i-- ) {
			flipped.set( i, flipped.get( i - 1 ) );
		}
		flipped.set( index, selected ^ all );
	}


	/**
	 * The element at index was removed: the flags after it move down by one.
	 *
	 * @param size the size of the list after the removal
	 */
	public void remove( int size, int index ) {
		for( int i = index; i < size; i++ ) {
			flipped.set( i, flipped.get( i + 1 ) );
		}
		flipped.clear( size );
	}


	public void setAll( boolean selected ) {
		all = selected;
		flipped.clear();
	}


	/**
	 * Inverts the flags of the first size elements.
	 */
	public void invert( int size ) {
		if( size > 0 ) {
			flipped.flip( 0, size );
		}
	}


	private static void checkIndex( int size, int index ) {
		if( index < 0 || index >= size ) {
			throw new IndexOutOfBoundsException( "Index: " + index + ", Size: " + size );
		}
	}

}
