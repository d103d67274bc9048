package com.cyteto.v20.gui.dropmenu.impl;

/**
 * The entry the user last selected in a drop menu, by its action name. The menu shows it as
 * selected.
 */
public class SelectedAction {

	private final String name;

	public SelectedAction( String name ) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}

}
