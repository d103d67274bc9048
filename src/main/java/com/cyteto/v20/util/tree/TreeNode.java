package com.cyteto.v20.util.tree;

import java.util.Iterator;

/**
 * A named node of a tree. Children are reached through iterator() and find(String).
 */
public interface TreeNode {


	public String getName();


	/**
	 * Iterates the direct children.
	 */
	@SuppressWarnings( "rawtypes" )
	public Iterator iterator();


	public int size();


	public void add( TreeNode node );


	public boolean isLeaf();


	/**
	 * The direct child with the given name, or null.
	 */
	public TreeNode find( String name );


}
