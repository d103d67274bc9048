package com.cyteto.v20.application;

/**
 * Something an application runs after login has completed,
 * when the application is ready.
 */
public interface AfterLogin {

  /**
   * Called after login has finished, with the application that logged in.
   */
  public abstract void run(Application application );

}
