package com.cyteto.v20.gui.cgi.list;

/**
 * A document that stands for a list row and brings its own icon.
 */
public interface RowDocument {

	/**
	 * The icon shown for the row.
	 */
	public String getIcon();

}
