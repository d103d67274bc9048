package com.cyteto.v20.application.components.impl;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ComponentApplication;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.application.components.ServerComponent;

/**
 * Creates the sessions of the running server: a ComponentApplication for a client, a
 * UserApplication for a user.
 */
public class StandardApplicationFactory implements ApplicationFactory, ServerComponent {

  @Override
  public Application create( String clientId ) {
    return new ComponentApplication( clientId );
  }

  @Override
  public Application create( User user ) {
    return new UserApplication( user );
  }

}
