/*
 * Maps w:pgNumType: start number, chapter separator, chapter style and format as optional
 * attributes.
 */
package com.cyteto.v20.util.msoffice.xml.document;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("w:pgNumType")
public class PageNumberType {
	
	/**
	 * The field name is capitalised, but only the alias w:start reaches the XML.
	 */
	@XStreamAsAttribute
	@XStreamAlias("w:start")
	public Integer Start;
	
	@XStreamAsAttribute
	@XStreamAlias("w:chapSep")
	public ChapterSeparation chapSep;
	
	@XStreamAsAttribute
	@XStreamAlias("w:chapStyle")
	public Integer chapStyle;
	
	@XStreamAsAttribute
	@XStreamAlias("w:fmt")
	public PageNumberFormat fmt;

}
