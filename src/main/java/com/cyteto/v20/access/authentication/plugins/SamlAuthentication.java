/*
 * Registers SAML as an auto-login source only. Password lookups return null, and the autoLogin
 * hook returns null without reading the request. The helper getAutoLogin takes the first value of
 * the Projectile.UserName attribute from a OneLogin SAML Auth object, looks it up as a login of
 * the client and wraps the user in a SimpleAutoLogin. The login and cookie-clearing hooks do
 * nothing.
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
import com.onelogin.saml2.Auth;

import java.util.Collection;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SamlAuthentication
  implements AuthenticationPlugin {


  public static final String AUTHENTICATION_METHOD = "SAML";


  private AccessManager manager;
  private AuthenticationPluginConfig config;


  public SamlAuthentication( AuthenticationPluginConfig config, AccessManager manager ) {
    this.manager = manager;
    this.config = config;
  }


  @Override
  public AutoLogin autoLogin( HttpServletRequest request, String clientId ) {

    AutoLogin autoLogin = null;

    return autoLogin;

  }


  /**
   * Only the first attribute value is used. A missing attribute, an empty value list or a name
   * with no matching user gives null. Case sensitivity follows the global password manager
   * setting, not a caller argument.
   */
  private AutoLogin getAutoLogin( Auth auth, String clientId ) {
    Collection<String> collection = auth.getAttribute( "Projectile.UserName" );
    SimpleAutoLogin login = null;
    if( collection != null ) {
      Iterator<String> iterator = collection.iterator();
      User user = null;
      if( iterator.hasNext() ) {
        String userName = iterator.next();
        boolean isLoginCaseSensitive = PasswordManager.isLoginCaseSensitive();
        user = manager.findUserByLogin( userName, clientId, isLoginCaseSensitive );
      }
      if( !J.isNull( user ) ) {
        // True fills the SimpleAutoLogin slot that the cookie and SPNEGO plugins fill from the
        // config's skip-login flag.
        login = new SimpleAutoLogin( user, true );
      }
    }
    return login;
  }


  @Override
  public boolean getAutoLoginSupported() {
    return true;
  }


  @Override
  public void reload() {
  }

  @Override
  public User findUser( String login, String password, String clientId, boolean loginCaseSensitive ) {
    return null;
  }

  @Override
  public void loginSuccessful( Application application, User user, GuiRuntime guiRuntime ) {

  }

  @Override
  public void clearAutoLogin( HttpServletResponse response, String clientId ) {

  }

  @Override
  public boolean getSupportClearAutoLogin() {
    return false;
  }
}
