package com.cyteto.v20.application.components.impl;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;

/**
 * Creates the sessions (applications) in which background work runs.
 */
public interface ApplicationFactory {

  /**
   * @return a session without a user for the given client
   */
  Application create( String clientId );

  /**
   * @return a session of the given user
   */
  Application create( User user );

}
