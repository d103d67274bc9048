package com.cyteto.v20.application;

import com.cyteto.v20.access.User;

/**
 * A session without user interface that works on behalf of a given user, e.g. for background
 * tasks, workflow votes by URL or REST calls. The user is logged in without password check and is
 * not marked as logged in.
 */
public class UserApplication extends ComponentApplication {


	public UserApplication( User user ) {
		super( user );
	}


}
