/*
 * Maps w:pStyle with a single string val attribute written as given.
 */
package com.cyteto.v20.util.msoffice.xml.document;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

public class ParagraphStyle {

	@XStreamAsAttribute
	@XStreamAlias("w:val")
	public String val; // (resolves to ParagraphStyle id)
	
}
