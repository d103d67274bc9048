package com.cyteto.v20.document.access;

import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.locale.LocalizedString;

/**
 * 
 *
 * Key for a menu of the document toolbar
 * 
 *
 */
public class DocumentMenuKey extends SimpleKey {

	/**
	 * One key per menu name below DocumentAcl.MENUS, shared by all document types.
	 */
	public DocumentMenuKey( String menuName ) {
		super( DocumentAcl.MENUS, menuName, new LocalizedString( "Document", menuName ) );
	}

	
}
