package com.cyteto.v20.gui.cgi.list.impl;

/**
 * The rows of a list, in display order.
 */
public interface ListModel extends Iterable<ListEntry> {

	/**
	 * The row at the index.
	 */
	public ListEntry get( int index );

	/**
	 * The number of rows.
	 */
	public int size();

}
