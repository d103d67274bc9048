package com.cyteto.v20.gui.access;

import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.locale.LocalizedString;

/**
 * Key for an entry of the toolbar, below GuiAcl.TOOL.
 */
public class ToolEntryKey extends SimpleKey {

	public ToolEntryKey( String entryName ) {
		super( GuiAcl.TOOL, entryName, new LocalizedString( "Tooltip", entryName ) );
	}

}
