package com.cyteto.v20.document.access;

import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.locale.Loc;

/**
 * 
 *
 * Root key for the actions of one document type
 * 
 *
 */
public class DocumentActionsKey extends SimpleKey {

	/**
	 * One key per document type below DocumentAcl.ACTIONS; the type name serves as its caption.
	 */
	public DocumentActionsKey( String documentType ) {
		super( DocumentAcl.ACTIONS, documentType, Loc.name( documentType ) );
	}

	
}
