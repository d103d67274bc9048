package com.cyteto.v20.intro.access;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.RootKey;
import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.locale.LocalizedString;

/**
 * ACL keys of the intro page (the portal).
 */
public interface IntroAcl {

	/** Base of the intro keys. */
	static final AccessControlKey INTRO = new SimpleKey( RootKey.ROOT, "intro", new LocalizedString( "ACL", "Base for the intro page" ) );

	/** Whether the intro page is made of portal tabs (else it is created by the script CreateIntroView.java). */
	static final AccessControlKey PORTAL_TABS = new SimpleKey( INTRO, "PortalTabs", new LocalizedString( "ACL", "Intro page with portal tabs" ) );

}
