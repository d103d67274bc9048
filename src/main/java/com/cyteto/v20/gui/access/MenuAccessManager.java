package com.cyteto.v20.gui.access;

import com.cyteto.v20.access.acl.AccessControlEntry;
import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.AccessControlList;
import com.cyteto.v20.access.acl.RootKey;
import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.locale.LocalizedString;

/**
 * Answers the access level of the current user for gui entries given by
 * their dotted ACL path, e.g. "menu.Administration".
 */
public class MenuAccessManager implements ApplicationComponent {

	private AccessControlList acl;


	public MenuAccessManager( AccessControlList acl ) {
		this.acl = acl;
	}


	/**
	 * The access level of the entry at <code>path</code>; the entry is created
	 * with the default access if it does not exist yet. 0 means no access.
	 */
	public int getAccess( String path ) {
		AccessControlEntry entry = acl.get( getKey( path ), true );
		return entry == null ? 0 : entry.getAccess();
	}


	/**
	 * Walks the path from the root key. The gui bases keep their own keys, so
	 * "menu.X" gives the same key as a MenuEntryKey "X".
	 */
	private static AccessControlKey getKey( String path ) {
		String[] names = path.split( "\\." );
		AccessControlKey key = RootKey.ROOT;
		for ( int i = 0; i < names.length; i++ ) {
			if ( i == 0 && names[i].equals( GuiAcl.MENU.getName() ) ) {
				key = GuiAcl.MENU;
			}
			else if ( i == 0 && names[i].equals( GuiAcl.TOOL.getName() ) ) {
				key = GuiAcl.TOOL;
			}
			else if ( i == 0 && names[i].equals( GuiAcl.VIEW.getName() ) ) {
				key = GuiAcl.VIEW;
			}
			else {
				key = new SimpleKey( key, names[i], new LocalizedString( "ACL", names[i] ) );
			}
		}
		return key;
	}

}
