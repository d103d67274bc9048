package com.cyteto.v20.access.authentication;

import com.cyteto.v20.access.User;

/**
 * A user found by an authentication plugin without a login form.
 */
public interface AutoLogin {

  User getUser();

  /**
   * True if the login page is skipped and the user enters directly; else the login page offers
   * the user.
   */
  boolean getSkipLogin();

}
