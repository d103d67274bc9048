/*
 * Maps w:pgSz: width and height in twentieths of a point, plus an optional orientation.
 */
package com.cyteto.v20.util.msoffice.xml.document;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("w:pgSz")
public class PageSize {

	@XStreamAsAttribute
	@XStreamAlias("w:h")
	public Integer h; // height
	
	@XStreamAsAttribute
	@XStreamAlias("w:w")
	public Integer w; // width
	
	/**
	 * Setting orient does not swap w and h here; each is set on its own.
	 */
	@XStreamAsAttribute
	@XStreamAlias("w:orient")
	public Orientation orient; // orientation
	
}
