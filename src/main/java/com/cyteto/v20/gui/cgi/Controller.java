package com.cyteto.v20.gui.cgi;

/**
 * Handles the commands of a tag. Its id names the tag in the request parameters.
 */
public interface Controller {

	public String getId();

}
