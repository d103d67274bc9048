package com.cyteto.v20.util.tree.impl;

import com.cyteto.v20.util.tree.TreeNode;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * Base of tree nodes that keep their children in a collection. The collection is created by the
 * subclass on the first add.
 */
public abstract class AbstractTreeNode implements TreeNode {


	private Collection<TreeNode> children;


	/**
	 * @return a new, empty collection for the children of this node
	 */
	protected abstract Collection<TreeNode> createCollection();


	@Override
	public void add( TreeNode node ) {
		if ( children == null ) {
			children = createCollection();
		}
		children.add( node );
	}


	@Override
	public Iterator<TreeNode> iterator() {
		if ( children == null ) {
			return Collections.emptyIterator();
		}
		return children.iterator();
	}


	@Override
	public int size() {
		return children == null ? 0 : children.size();
	}


	@Override
	public boolean isLeaf() {
		return size() == 0;
	}


}
