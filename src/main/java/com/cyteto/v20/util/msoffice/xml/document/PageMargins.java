/*
 * Maps the w:pgMar element of section properties; each margin is an optional Integer attribute,
 * and XStream leaves null fields out.
 */
package com.cyteto.v20.util.msoffice.xml.document;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("w:pgMar")
public class PageMargins {

	/**
	 * Values are in twentieths of a point per WordprocessingML, so 1440 gives one inch.
	 */
	@XStreamAsAttribute
	@XStreamAlias("w:bottom")
	public Integer bottom;
	
	@XStreamAsAttribute
	@XStreamAlias("w:top")
	public Integer top;
	
	@XStreamAsAttribute
	@XStreamAlias("w:footer")
	public Integer footer;
	
	@XStreamAsAttribute
	@XStreamAlias("w:header")
	public Integer header;
	
	@XStreamAsAttribute
	@XStreamAlias("w:gutter")
	public Integer gutter;
	
	@XStreamAsAttribute
	@XStreamAlias("w:left")
	public Integer left;
	
	@XStreamAsAttribute
	@XStreamAlias("w:right")
	public Integer right;

}
