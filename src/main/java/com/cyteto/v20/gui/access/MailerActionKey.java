package com.cyteto.v20.gui.access;

import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.locale.LocalizedString;

/**
 * Key for an action of the mailer view, stored below GuiAcl.VIEW under "Mailer".
 */
public class MailerActionKey extends SimpleKey {

	// path for keys below this folder
	public static final SimpleKey FOLDER = new SimpleKey(
		GuiAcl.VIEW,
		"Mailer",
		new LocalizedString( "ACL", "Actions of the mailer" ) );


	public MailerActionKey( String actionName ) {
		super( FOLDER, actionName, new LocalizedString( "Action", actionName ) );
	}

}
