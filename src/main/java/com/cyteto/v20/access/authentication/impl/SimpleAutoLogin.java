/*
 * An AutoLogin that simply holds the user and the skip-login flag given at construction and
 * returns them unchanged.
 */
package com.cyteto.v20.access.authentication.impl;

import com.cyteto.v20.access.User;
import com.cyteto.v20.access.authentication.AutoLogin;

public class SimpleAutoLogin implements AutoLogin {


  private final User user;
  private final boolean skipLogin;


  public SimpleAutoLogin( User user, boolean skipLogin ) {
    this.user = user;
    this.skipLogin = skipLogin;
  }


  @Override
  public User getUser() {
    return user;
  }


  @Override
  public boolean getSkipLogin() {
    return skipLogin;
  }

}
