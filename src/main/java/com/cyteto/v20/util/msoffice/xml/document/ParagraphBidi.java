/*
 * Maps w:bidi with its val kept as a raw string.
 */
package com.cyteto.v20.util.msoffice.xml.document;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

public class ParagraphBidi {
	
	@XStreamAsAttribute
	@XStreamAlias("w:val")
	public String val;

}
