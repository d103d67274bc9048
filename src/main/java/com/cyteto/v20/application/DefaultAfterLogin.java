package com.cyteto.v20.application;

import com.cyteto.v20.application.components.ServerComponent;

/**
 * What every browser session runs once after login: the warning that the previous session of the
 * user ended without a proper logout (see WebBasedApplication.warnUncleanLogout and the system
 * property ShowWarningOnInvalidLogout). Other applications have nothing to do after login.
 */
public class DefaultAfterLogin implements AfterLogin, ServerComponent {

  @Override
  public void run( Application application ) {
    if ( application instanceof WebBasedApplication ) {
      ( (WebBasedApplication) application ).warnUncleanLogout();
    }
  }

}
