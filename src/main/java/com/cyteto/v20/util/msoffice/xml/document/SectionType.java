/*
 * Maps w:type of section properties; val picks how the section starts.
 */
package com.cyteto.v20.util.msoffice.xml.document;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

public class SectionType {
	
	@XStreamAsAttribute
	@XStreamAlias("w:val")
	public SectionTypeValue val;

}
