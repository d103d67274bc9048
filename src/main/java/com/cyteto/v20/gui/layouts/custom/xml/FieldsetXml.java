/*
 * Maps an XML Fieldset element with XStream. The name is fixed when the object is constructed, and
 * the Tab, Condition and StateCondition attributes are optional strings kept exactly as given. Any
 * attribute left out of the XML reads back as null.
 */
package com.cyteto.v20.gui.layouts.custom.xml;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("Fieldset")
public class FieldsetXml {

	@XStreamAsAttribute
	@XStreamAlias("Name")
	private String name;
	
	public FieldsetXml( String name ) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}

	
	
	/**
	 * Tab is stored as raw text and is not checked against the layout's tabs here.
	 */
	@XStreamAsAttribute
	@XStreamAlias("Tab")
	private String tab;
	
	public String getTab() {
		return tab;
	}
	
	public void setTab( String tab ) {
		this.tab = tab;
	}

	
	@XStreamAsAttribute
	@XStreamAlias("Condition")
	private String condition;
	
	public String getCondition() {
		return condition;
	}
	
	public void setCondition( String condition ) {
		this.condition = condition;
	}
	
	
	@XStreamAsAttribute
	@XStreamAlias("StateCondition")
	private String stateCondition;
	
	public String getStateCondition() {
		return stateCondition;
	}
	
	public void setStateCondition( String stateCondition ) {
		this.stateCondition = stateCondition;
	}
	
	
}
