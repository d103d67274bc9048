package com.cyteto.v20.gui.access;

import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.locale.LocalizedString;

/**
 * Key for an entry of the application menu, below GuiAcl.MENU.
 */
public class MenuEntryKey extends SimpleKey {

	public MenuEntryKey( String entryName ) {
		super( GuiAcl.MENU, entryName, new LocalizedString( "Menu", entryName ) );
	}

}
