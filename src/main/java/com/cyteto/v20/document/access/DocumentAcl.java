package com.cyteto.v20.document.access;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.RootKey;
import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.locale.LocalizedString;

/**
 * ACL keys of the document functionality.
 */
public interface DocumentAcl {

	/**
	 * DOCUMENT must be declared before the keys that use it as their parent. Interface constants
	 * are initialized in text order.
	 */
	static final AccessControlKey DOCUMENT = new SimpleKey( RootKey.ROOT, "document", new LocalizedString( "ACL", "Base for document functionality" ) );

	/** Parent of the per document type action keys. */
	static final AccessControlKey ACTIONS = new SimpleKey( DOCUMENT, "actions", new LocalizedString( "ACL", "Document actions" ) );

	/** Parent of the document menu keys. */
	static final AccessControlKey MENUS = new SimpleKey( DOCUMENT, "menus", new LocalizedString( "ACL", "Document menus" ) );

	static final AccessControlKey COLLECTION = new SimpleKey( DOCUMENT, "collection", new LocalizedString( "ACL", "Collections" ) );
	static final AccessControlKey COLLECTION_REPORTMAKER = new SimpleKey( COLLECTION, "reportMaker", new LocalizedString( "ACL", "Report maker of collections" ) );

}
