package com.cyteto.v20.document.access;

import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;

/**
 * 
 *
 * Key for an action of a single field of a document type
 * 
 *
 */
public class DocumentFieldActionKey extends SimpleKey {

	/**
	 * Nested under a key of the field, which itself lies below the DocumentActionsKey of the
	 * document type. The same action name may so be granted per field.
	 */
	public DocumentFieldActionKey( String documentType, String fieldName, String actionName ) {
		super( new SimpleKey( new DocumentActionsKey( documentType ), "Field_" + fieldName, Loc.name( fieldName ) ),
				actionName, new LocalizedString( "Document", actionName ) );
	}

	
}
