/*
 * Turns a request already authenticated by a SPNEGO servlet wrapper into an auto-login. When the
 * request object is the net.sourceforge.spnego wrapper and the license has the Kerberos feature,
 * the remote user name is looked up as a login of the client. Password logins return null, and
 * there are no cookies to set or clear. Diagnostic output goes through log, which writes to the
 * server log only when bsm.spnego.plugin.logging is true.
 */
package com.cyteto.v20.access.authentication.plugins;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.authentication.AuthenticationPlugin;
import com.cyteto.v20.access.authentication.AuthenticationPluginConfig;
import com.cyteto.v20.access.authentication.AutoLogin;
import com.cyteto.v20.access.authentication.impl.SimpleAutoLogin;
import com.cyteto.v20.access.password.PasswordManager;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmProperties;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.license.LicenseManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SpnegoAuthentication implements AuthenticationPlugin {


  private AccessManager accessManager;
  private AuthenticationPluginConfig config;


  public SpnegoAuthentication( AuthenticationPluginConfig config, AccessManager accessManager ) {
    this.config = config;
    this.accessManager = accessManager;
  }


  @Override
  public void reload() {
    // We would have nothing to reload
  }


  @Override
  public User findUser( String login, String password, String clientId, boolean loginCaseSensitive ) {
    return null;
  }


  @Override
  public boolean getAutoLoginSupported() {
    return true;
  }


  @Override
  public AutoLogin autoLogin( HttpServletRequest request, String clientId ) {

    boolean hasFeature = LicenseManager.hasFeature( "Kerberos" );

    log( "Request class: " + request.getClass().getName() );
    log( "License available: " + hasFeature );

    // Both conditions must hold. A plain container request, or a license without Kerberos, gives
    // null without any user lookup.
    if( "net.sourceforge.spnego.SpnegoHttpServletRequest".equals( request.getClass().getName() ) && hasFeature ) {
      String userName = request.getRemoteUser();

      log( "Remote User: " + userName );
      log( "Client ID: " + clientId );

      if( userName != null ) {

        // A missing client id falls back to the bsm.authentication.spnego.defaultClient system
        // property, or to client "0" when that property is unset.
        if( J.isNull( clientId ) ) {
          clientId = System.getProperty(
            "bsm.authentication.spnego.defaultClient",
            "0" );
        }

        // Case sensitivity of the lookup follows the global password manager setting.
        boolean isLoginCaseSensitive = PasswordManager.isLoginCaseSensitive();
        User user = accessManager.findUserByLogin( userName, clientId, isLoginCaseSensitive );

        if( user != null ) {
          // By default the user must be active. Setting bsm.spnego.plugin.checkUserGetActive to
          // false accepts any found user, active or not.
          boolean isActive =
            ! BsmProperties.getBoolean(
                "bsm.spnego.plugin.checkUserGetActive",
                true )
            || user.getActive();
          if( isActive ) {
            log( "Authenticated user: " + user );
            // The config's skip-login flag travels with the auto-login to whoever consumes it.
            return new SimpleAutoLogin( user, config.getSkipLogin() );
          }
          else {
            String message = "Login not successful. User is not active (" + userName + ").";
            log( message );
            // Unlike the log calls, this failure always reaches the server log, whatever the
            // logging property says.
            Server.getServer().log( message );
          }
        }
        else {
          log( "Login not successful. Could not find user for requested login (" + userName + ")." );
          Server.getServer().log( "No Projectile-User found for user '" + userName + "' with valid authentication." );
        }

      }

    }

    return null;

  }


  /**
   * Logs a message if logging is enabled for SPNEGO
   * @param message Message to log
   */
  private void log( String message ) {
    // The system property is read on each call, so a change to it applies from the next message
    // on.
    boolean isLogging =
      Value.toBoolean(
        System.getProperty(
          "bsm.spnego.plugin.logging",
          "false" ) );
    if( isLogging ) {
      Server.getServer().log( " >> SPNEGO >> " + message );
    }
  }


  @Override
  public void loginSuccessful( Application application, User user, GuiRuntime guiRuntime ) {
  }


  @Override
  public void clearAutoLogin( HttpServletResponse response, String clientId ) {
    // Nothing to do here
  }


  @Override
  public boolean getSupportClearAutoLogin() {
    // Nothing to do here
    return false;
  }

}
