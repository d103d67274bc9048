/*
 * Places the menus root under the DocumentActionsKey of the document type, with the key name
 * "Menus" and a LocalizedString of "Document" and "Menu".
 */
package com.cyteto.v20.document.access;

import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.locale.LocalizedString;

/**
 * 
 *
 * Root key for document actions menu definitions
 * 
 *
 */
public class DocumentActionsMenusKey extends SimpleKey {

	public DocumentActionsMenusKey( String documentType ) {
		super( new DocumentActionsKey( documentType ), "Menus", new LocalizedString(
				"Document", "Menu" ) );
	}

	
}
