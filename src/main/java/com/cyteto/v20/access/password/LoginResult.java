package com.cyteto.v20.access.password;

import com.cyteto.v20.access.User;

/**
 * Result of PasswordManager.login: the user to work as (null if the login failed), the user who
 * actually logged in when that is another one ("login as"), and the login status.
 */
public class LoginResult {

	private User user;
	private User realUser;
	private LoginStatus loginStatus;


	public User getUser() {
		return user;
	}


	public void setUser( User user ) {
		this.user = user;
	}


	public User getRealUser() {
		return realUser;
	}


	public void setRealUser( User realUser ) {
		this.realUser = realUser;
	}


	public LoginStatus getLoginStatus() {
		return loginStatus;
	}


	public void setLoginStatus( LoginStatus loginStatus ) {
		this.loginStatus = loginStatus;
	}

}
