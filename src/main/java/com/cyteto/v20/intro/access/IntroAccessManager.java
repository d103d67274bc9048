package com.cyteto.v20.intro.access;

import com.cyteto.v20.access.acl.AccessControlList;
import com.cyteto.v20.application.Application;

/**
 * Answers whether the current user may perform actions of the intro page.
 */
public class IntroAccessManager {

	private AccessControlList acl;

	public IntroAccessManager( AccessControlList acl ) {
		this.acl = acl;
	}

	public static IntroAccessManager getInstance( Application application ) {
		return new IntroAccessManager( application.getAcl() );
	}

	/**
	 * Whether the action is allowed; actions without an entry are.
	 */
	public boolean getActionAllowed( String actionName ) {
		return acl.enabled( new IntroActionKey( actionName ), true );
	}

}
