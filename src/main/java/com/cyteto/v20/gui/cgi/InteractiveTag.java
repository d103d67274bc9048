package com.cyteto.v20.gui.cgi;

/**
 * A GUI element that receives the requests sent to it. Request parameters addressed to a tag are
 * named "Id_" + id + "." + command (see RequestUtils.getParametersForController).
 */
public interface InteractiveTag {

	/**
	 * Handles the parameters of the request that are addressed to this tag.
	 */
	public void handle( Request request );

	public String getId();

	public void setId( String id );

}
