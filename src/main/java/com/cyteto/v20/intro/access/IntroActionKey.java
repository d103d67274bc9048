package com.cyteto.v20.intro.access;

import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.locale.LocalizedString;

/**
 * Key for an action of the intro page, stored below IntroAcl.INTRO under "actions".
 */
public class IntroActionKey extends SimpleKey {

	// path for keys below this folder
	public static final SimpleKey FOLDER = new SimpleKey(
		IntroAcl.INTRO,
		"actions",
		new LocalizedString( "ACL", "Actions of the intro page" ) );

	public IntroActionKey( String actionName ) {
		super( FOLDER, actionName, new LocalizedString( "Action", actionName ) );
	}

}
