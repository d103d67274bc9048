package com.cyteto.v20.gui.cgi;

/**
 * A tag that a view keeps in its cache and can refresh from its document without being built
 * again (see View.redisplayComponent).
 */
public interface RedisplayableTag {

	/**
	 * Refreshes the tag from the current state of its document.
	 */
	public void redisplay();

}
