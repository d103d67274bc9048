package com.cyteto.v20.gui.layouts.custom.xml;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * One tab of a custom layout: its name, an optional condition that shows it, and its field rows
 * as text, one row per line (see LayoutXml).
 */
@XStreamAlias("Tab")
public class TabXml {

	@XStreamAlias("Name")
	@XStreamAsAttribute
	private String name;

	@XStreamAlias("Condition")
	@XStreamAsAttribute
	private String condition;

	@XStreamAlias("Rows")
	private String rows;


	public TabXml( String name ) {
		this.name = name;
	}


	public String getName() {
		return name;
	}


	public String getCondition() {
		return condition;
	}


	public String getRows() {
		return rows;
	}


	public void setRows( String rows ) {
		this.rows = rows;
	}

}
