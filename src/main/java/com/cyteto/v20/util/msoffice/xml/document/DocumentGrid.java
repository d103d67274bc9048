package com.cyteto.v20.util.msoffice.xml.document;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

// This is all a guess; unclear documentation
public class DocumentGrid {

	/**
	 * All attributes are strings, so reading never fails on an unexpected value, numeric or not.
	 */
	@XStreamAsAttribute
	@XStreamAlias("w:type")
	public String type; // "lines" would make sense
	
	@XStreamAsAttribute
	@XStreamAlias("w:linePitch")
	public String linePitch; // numeric
	
	@XStreamAsAttribute
	@XStreamAlias("w:charSpace")
	public String charSpace; // numeric, probably

}
