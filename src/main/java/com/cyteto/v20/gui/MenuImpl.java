package com.cyteto.v20.gui;

/**
 * A menu: a tree of {@link MenuEntry}s below one root entry.
 */
public class MenuImpl {

	private MenuEntry root;

	public MenuEntry getRoot() {
		return root;
	}

	public void setRoot(MenuEntry root) {
		this.root = root;
	}
}
