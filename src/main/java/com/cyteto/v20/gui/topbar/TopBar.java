package com.cyteto.v20.gui.topbar;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.gui.access.GuiAcl;
import com.cyteto.v20.locale.LocalizedString;

/**
 * Access control keys of the top bar of the GUI, created under GuiAcl.MENU.
 */
public interface TopBar {

	/**
	 * Base key of the top bar.
	 */
	public final static AccessControlKey TOP_BAR = new SimpleKey(GuiAcl.MENU, "topbar", new LocalizedString("ACL", "Top bar"));

	/**
	 * The "create document" entry of the top bar.
	 */
	public final static AccessControlKey CREATE = new SimpleKey(TOP_BAR, "create", new LocalizedString("ACL", "Create documents from the top bar"));

	/**
	 * The search field of the top bar.
	 */
	public final static AccessControlKey SEARCH = new SimpleKey(TOP_BAR, "search", new LocalizedString("ACL", "Search from the top bar"));
}
