/*
 * Builds one menu's key as a SimpleKey whose parent is the DocumentActionsMenusKey of the same
 * document type; the menu name serves both as key name and, under "Document", as localized text.
 */
package com.cyteto.v20.document.access;

import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.locale.LocalizedString;

/**
 * 
 *
 * Key for a single document actions menu definition
 * 
 *
 */
public class DocumentActionsMenuKey extends SimpleKey {

	public DocumentActionsMenuKey( String documentType, String menuName ) {
		super( new DocumentActionsMenusKey( documentType ), menuName, new LocalizedString( "Document", menuName ));
	}

	
}
