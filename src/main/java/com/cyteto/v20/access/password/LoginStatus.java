package com.cyteto.v20.access.password;

import java.io.Serializable;

/**
 * Outcome of a login as far as the password is concerned: whether it must be changed now, will
 * run out soon, or whether the login is locked after too many failed attempts.
 */
public class LoginStatus implements Serializable {

	private static final long serialVersionUID = 1L;


	/** Status of an application before anybody logged in. */
	public static final LoginStatus NOT_LOGGED_IN = new LoginStatus( false, false );


	private boolean passwordNoLongerValid;
	private boolean passwordWillRunOutSoon;
	private boolean loginLocked;


	public LoginStatus( boolean passwordNoLongerValid, boolean passwordWillRunOutSoon ) {
		this.passwordNoLongerValid = passwordNoLongerValid;
		this.passwordWillRunOutSoon = passwordWillRunOutSoon;
	}


	/** Status of a login refused because it is locked. */
	public static LoginStatus createStatusLocked() {
		LoginStatus status = new LoginStatus( false, false );
		status.loginLocked = true;
		return status;
	}


	public boolean getPasswordNoLongerValid() {
		return passwordNoLongerValid;
	}


	public void setPasswordNoLongerValid( boolean passwordNoLongerValid ) {
		this.passwordNoLongerValid = passwordNoLongerValid;
	}


	public boolean getPasswordWillRunOutSoon() {
		return passwordWillRunOutSoon;
	}


	public void setPasswordWillRunOutSoon( boolean passwordWillRunOutSoon ) {
		this.passwordWillRunOutSoon = passwordWillRunOutSoon;
	}


	public boolean getLoginLocked() {
		return loginLocked;
	}

}
