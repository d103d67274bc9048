/*
 * Holds one name and value pair of a list column property, written by XStream as a Property
 * element with Name and Value attributes.
 */
package com.cyteto.v20.gui.layouts.custom.xml;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * One field property of a list column, e.g. Name="Width" Value="100".
 */
@XStreamAlias("Property")
public class PropertyXml {

	/**
	 * The alias, not the field name, sets the XML attribute name, so renaming a field keeps stored
	 * layouts readable.
	 */
	@XStreamAlias("Name")
	@XStreamAsAttribute
	private String name;

	@XStreamAlias("Value")
	@XStreamAsAttribute
	private String value;


	public PropertyXml( String name, String value ) {
		this.name = name;
		this.value = value;
	}


	public String getName() {
		return name;
	}


	public String getValue() {
		return value;
	}

}
