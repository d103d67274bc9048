package com.cyteto.v20.util.tree.impl;

import com.cyteto.v20.util.tree.Path;
import com.cyteto.v20.util.tree.TreeNode;

/**
 * A tree whose nodes are made by the subclass. Paths are resolved from the root by the names of
 * the nodes.
 */
public abstract class AbstractTree {


	private TreeNode root;


	/**
	 * @return a new node with the given name
	 */
	public abstract TreeNode createNode( String name );


	/**
	 * @return the root node, called once on first use
	 */
	protected abstract TreeNode createRoot();


	public TreeNode getRoot() {
		if ( root == null ) {
			root = createRoot();
		}
		return root;
	}


	/**
	 * Makes sure every node of the path exists, creating missing ones on the way.
	 *
	 * @return the node at the end of the path
	 */
	public TreeNode add( Path path ) {
		TreeNode node = getRoot();
		for ( int i = 0; i < path.size(); i++ ) {
			String name = String.valueOf( path.get( i ) );
			TreeNode child = node.find( name );
			if ( child == null ) {
				child = createNode( name );
				node.add( child );
			}
			node = child;
		}
		return node;
	}


	/**
	 * @return the node at the end of the path, or null if the path does not exist
	 */
	public TreeNode get( Path path ) {
		TreeNode node = getRoot();
		for ( int i = 0; i < path.size() && node != null; i++ ) {
			node = node.find( String.valueOf( path.get( i ) ) );
		}
		return node;
	}


}
