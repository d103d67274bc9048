/*
 * Maps w:u with an underline style and an optional colour attribute.
 */
package com.cyteto.v20.util.msoffice.xml.document;

import com.cyteto.v20.util.msoffice.OoxmlEnumConverter;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamConverter;

public class Underline {

	/**
	 * Uses OoxmlEnumConverter; UnderlineStyle.toString gives double for doubleLine, unlike name().
	 */
	@XStreamAsAttribute
	@XStreamAlias("w:val")
	@XStreamConverter( value = OoxmlEnumConverter.class, types = {UnderlineStyle.class})
	public UnderlineStyle val;


	@XStreamAsAttribute
	@XStreamAlias("w:color")
	public String color; // a hexadecimal RGB value like "FFB300"

}
