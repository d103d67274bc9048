package com.cyteto.v20.util.tree;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Helpers for walking trees of TreeNode.
 */
public class TreeUtils {


	/**
	 * Lists the path to every node of the tree, depth first, parents before their children. Each
	 * path is a List of TreeNode starting with the given root and ending with the node itself;
	 * the first path holds the root alone.
	 */
	public static List<List<TreeNode>> getFlatPaths( TreeNode root ) {
		List<List<TreeNode>> result = new ArrayList<>();
		if ( root != null ) {
			List<TreeNode> path = new ArrayList<>();
			path.add( root );
			collect( path, result );
		}
		return result;
	}


	@SuppressWarnings( "rawtypes" )
	private static void collect( List<TreeNode> path, List<List<TreeNode>> result ) {
		result.add( new ArrayList<>( path ) );
		TreeNode node = path.get( path.size() - 1 );
		if ( node.isLeaf() ) {
			return;
		}
		Iterator children = node.iterator();
		while ( children != null && children.hasNext() ) {
			path.add( (TreeNode) children.next() );
			collect( path, result );
			path.remove( path.size() - 1 );
		}
	}


}
