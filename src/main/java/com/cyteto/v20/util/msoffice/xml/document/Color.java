package com.cyteto.v20.util.msoffice.xml.document;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * Maps w:color inside w:rPr; the colour itself sits in the w:val attribute.
 */
public class Color {
	
	@XStreamAsAttribute
	@XStreamAlias("w:val")
	// This is actually a color such as FF0000. It is not specified clearly what forms can occur,
	// but with a string at least we can always read *something*
	public String val;

}
