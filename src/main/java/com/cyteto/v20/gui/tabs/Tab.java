package com.cyteto.v20.gui.tabs;

/**
 * One tab of a form: its name, under which components are placed, and its translated caption.
 */
public class Tab {

	private final String name;

	private final String caption;

	public Tab( String name, String caption ) {
		this.name = name;
		this.caption = caption;
	}

	public String getName() {
		return name;
	}

	public String getCaption() {
		return caption;
	}

	@Override
	public String toString() {
		return name;
	}

}
