/*
 * Maps w:rPr for a run or a paragraph mark; each formatting child is optional and left out when
 * null.
 */
package com.cyteto.v20.util.msoffice.xml.document;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("w:rPr")
public class RunProperties {
	
	
	/**
	 * Bold and Italic carry no fields, so their presence alone turns the feature on.
	 */
	@XStreamAsAttribute
	@XStreamAlias("w:b")
	Bold bold;
	
	
	@XStreamAsAttribute
	@XStreamAlias("w:bCs")
	ComplexScriptBold complexScriptBold;
	
	
	@XStreamAsAttribute
	@XStreamAlias("w:i")
	Italic italic;
	
	
	@XStreamAsAttribute
	@XStreamAlias("w:iCs")
	ComplexScriptItalic complexScriptItalic;
	
	
	@XStreamAsAttribute
	@XStreamAlias("w:u")
	Underline underline;
	
	
	@XStreamAsAttribute
	@XStreamAlias("w:color")
	Color color;


	// spacing
	// shadow
	// etc
	
	
}
