package com.cyteto.v20.gui.access;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.RootKey;
import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.locale.LocalizedString;

/**
 * ACL keys of the gui: the bases for menu entries, toolbar entries and views.
 * Their names start the ACL paths below them, e.g. "menu.Administration".
 */
public interface GuiAcl {

	/** Parent of the menu entry keys ({@link MenuEntryKey}). */
	static final AccessControlKey MENU = new SimpleKey( RootKey.ROOT, "menu", new LocalizedString( "ACL", "Base for menu entries" ) );

	/** Parent of the toolbar entry keys ({@link ToolEntryKey}). */
	static final AccessControlKey TOOL = new SimpleKey( RootKey.ROOT, "tool", new LocalizedString( "ACL", "Base for toolbar entries" ) );

	/** Parent of the view keys. */
	static final AccessControlKey VIEW = new SimpleKey( RootKey.ROOT, "view", new LocalizedString( "ACL", "Base for views" ) );

}
