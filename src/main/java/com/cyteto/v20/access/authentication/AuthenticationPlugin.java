package com.cyteto.v20.access.authentication;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * One way of authenticating users, configured by an AuthenticationPluginConfig. The
 * AuthenticationManager asks the active plugins in execution order.
 */
public interface AuthenticationPlugin {

  /**
   * The user with this login whose password the plugin accepts, else null.
   */
  User findUser( String login, String password, String clientId, boolean loginCaseSensitive );

  void reload();

  /**
   * True if autoLogin may find a user without a login form.
   */
  boolean getAutoLoginSupported();

  /**
   * The user found from the request alone (cookie, ticket, SSO token...), or null.
   */
  AutoLogin autoLogin( HttpServletRequest request, String clientId );

  /**
   * Called after every successful login, e.g. to set a cookie for the next autologin.
   */
  void loginSuccessful( Application application, User user, GuiRuntime guiRuntime );

  /**
   * Removes what autoLogin would find again, e.g. on logout.
   */
  void clearAutoLogin( HttpServletResponse response, String clientId );

  boolean getSupportClearAutoLogin();

}
