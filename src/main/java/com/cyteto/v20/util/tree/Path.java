package com.cyteto.v20.util.tree;

/**
 * A path into a tree: the names of the nodes below the root, top-down.
 */
public interface Path {


	/**
	 * @return the number of segments
	 */
	public int size();


	/**
	 * @return the segment at the given position, 0 being the topmost
	 */
	public Object get( int index );


}
