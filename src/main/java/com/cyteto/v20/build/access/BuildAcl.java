/*
 * Declares the access-control keys for the application's menus and areas as shared constants. All
 * ten are SimpleKey instances created with GuiAcl.MENU, a lowercase id and a description in the
 * ACL localization category. As interface fields they are implicitly public, static and final, and
 * each is created once when the interface is initialized.
 */
package com.cyteto.v20.build.access;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.gui.access.GuiAcl;
import com.cyteto.v20.locale.LocalizedString;

public interface BuildAcl {

	public final static AccessControlKey MAIN_MENU = new SimpleKey(GuiAcl.MENU, "mainmenu", new LocalizedString("ACL", "Base for main application menu"));

	public final static AccessControlKey FILE_MENU = new SimpleKey(GuiAcl.MENU, "filemenu", new LocalizedString("ACL", "Base for file menu"));

	public final static AccessControlKey VIEW_MENU = new SimpleKey(GuiAcl.MENU, "viewmenu", new LocalizedString("ACL", "Base for view menu"));

	public final static AccessControlKey AREAS_MENU = new SimpleKey(GuiAcl.MENU, "areasmenu", new LocalizedString("ACL", "Base for areas menu"));

	public final static AccessControlKey TOOLS_MENU = new SimpleKey(GuiAcl.MENU, "toolsmenu", new LocalizedString("ACL", "Tools menu"));

	public final static AccessControlKey TEAM_MENU = new SimpleKey(GuiAcl.MENU, "teammenu", new LocalizedString("ACL", "Team menu"));

	public final static AccessControlKey GUI_MENU = new SimpleKey(GuiAcl.MENU, "guimenu", new LocalizedString("ACL", "Gui menu"));

	/**
	 * The area keys below also pass GuiAcl.MENU as their first argument, the same as the menu
	 * keys.
	 */
	public final static AccessControlKey AREAS = new SimpleKey(GuiAcl.MENU, "areas", new LocalizedString("ACL", "Base for application areas"));

	public final static AccessControlKey ADMIN_AREA = new SimpleKey(GuiAcl.MENU, "adminarea", new LocalizedString("ACL", "Administration area"));

	public final static AccessControlKey CONTROLLING_AREA = new SimpleKey(GuiAcl.MENU, "controllingarea", new LocalizedString("ACL", "Controlling area"));
}
