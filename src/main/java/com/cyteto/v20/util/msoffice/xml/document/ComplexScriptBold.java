package com.cyteto.v20.util.msoffice.xml.document;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * Maps w:bCs; val stays null when the attribute is absent from the XML.
 */
public class ComplexScriptBold {

	@XStreamAsAttribute
	@XStreamAlias("w:val")
	public Boolean val; // We don't know the role of this attribute; enable is used for bold
	
}
