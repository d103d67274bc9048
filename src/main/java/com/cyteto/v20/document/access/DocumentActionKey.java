package com.cyteto.v20.document.access;

import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.locale.LocalizedString;

/**
 * 
 *
 * Key for a single action of a document type
 * 
 *
 */
public class DocumentActionKey extends SimpleKey {

	/**
	 * Nested under the DocumentActionsKey of the same document type; the action name also serves
	 * as its localized caption.
	 */
	public DocumentActionKey( String documentType, String actionName ) {
		super( new DocumentActionsKey( documentType ), actionName, new LocalizedString( "Document", actionName ) );
	}

	
}
