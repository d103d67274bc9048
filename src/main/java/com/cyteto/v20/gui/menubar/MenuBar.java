package com.cyteto.v20.gui.menubar;

import com.cyteto.v20.access.acl.AccessControlList;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.browse.Browseable;
import com.cyteto.v20.gui.dropmenu.impl.SimpleDropMenuModel;

/**
 * Menu bar of a document toolbar: one drop menu per child of the root menu model. Selecting an
 * entry calls the given javascript action.
 */
public class MenuBar {

	private final Application application;

	private final SimpleDropMenuModel menus;

	private final String action;

	private final int index;

	private final VisualConfig visualConfig;

	private final AccessControlList acl;

	/**
	 * @param menus the root model, whose children are the menus of the bar
	 * @param action name of the javascript function called with the selected entry
	 * @param index number of the menu bar on the page
	 */
	public MenuBar(Application application, SimpleDropMenuModel menus, String action, int index,
			VisualConfig visualConfig, AccessControlList acl) {
		this.application = application;
		this.menus = menus;
		this.action = action;
		this.index = index;
		this.visualConfig = visualConfig;
		this.acl = acl;
	}

	/**
	 * The root of the menus; its children are the menus of the bar.
	 */
	public Browseable getBrowseable() {
		return menus;
	}

	/**
	 * The menu of the bar with the given name, or null.
	 */
	public Browseable getMenu(String name) {
		for (Browseable menu : menus.getChildren()) {
			if (menu instanceof SimpleDropMenuModel && name.equals(((SimpleDropMenuModel) menu).getName())) {
				return menu;
			}
		}
		return null;
	}

	public Application getApplication() {
		return application;
	}

	public String getAction() {
		return action;
	}

	public int getIndex() {
		return index;
	}

	public VisualConfig getVisualConfig() {
		return visualConfig;
	}

	public AccessControlList getAcl() {
		return acl;
	}
}
