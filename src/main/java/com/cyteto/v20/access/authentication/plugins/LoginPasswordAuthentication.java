/*
 * Checks a login and password against the user store held by the access manager, comparing the
 * given password with the stored salted hash through the password manager. Auto-login is not
 * offered, so the auto-login and cookie hooks do nothing. The optional plugin config only decides
 * whether the check runs at all.
 */
package com.cyteto.v20.access.authentication.plugins;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.authentication.AuthenticationPlugin;
import com.cyteto.v20.access.authentication.AuthenticationPluginConfig;
import com.cyteto.v20.access.authentication.AutoLogin;
import com.cyteto.v20.access.password.PasswordManager;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmProperties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LoginPasswordAuthentication
  implements AuthenticationPlugin {


  protected AccessManager accessManager;
  protected AuthenticationPluginConfig config;


  /**
   * Builds a plugin with no config, so whether it checks passwords then depends on the
   * allowLoginPasswordWithoutConfiguration property.
   */
  public LoginPasswordAuthentication( AccessManager accessManager ) {
    this.accessManager = accessManager;
  }


  public LoginPasswordAuthentication( AuthenticationPluginConfig config, AccessManager accessManager ) {
    this.accessManager = accessManager;
    this.config = config;
  }


  @Override
  public User findUser( String login, String password, String clientId, boolean loginCaseSensitive ) {
    // With no config, the check runs unless that property is set to false, since it defaults to
    // true.
    if( config == null && ! BsmProperties.getBoolean( "bsm.login.authentication.allowLoginPasswordWithoutConfiguration", true ) ) {
      return null;
    }
    if( config != null && config.getActive() == false ) {
      return null;
    }
    // An unknown login yields null here, and that null passes straight through as the result.
    User user = accessManager.findUserByLogin( login, clientId, loginCaseSensitive );
    if( user != null ) {
      String userPassword = user.getPassword();
      String salt = user.getSalt();
      // The plain password is hashed with the user's own salt and compared to the stored value. A
      // mismatch turns the found user into a null result.
      if( ! PasswordManager.hashEqual( password, userPassword, salt ) ) {
        user = null;
      }
    }
    return user;
  }


  @Override
  public void reload() {
  }


  @Override
  public boolean getAutoLoginSupported() {
    return false;
  }


  @Override
  public AutoLogin autoLogin( HttpServletRequest request, String clientId ) {
    // There isn't a thing to do for autologin here. Let's look for other plugins...
    return null;
  }


  @Override
  public void loginSuccessful( Application application, User user, GuiRuntime guiRuntime ) {
    // Nothing to do
  }


  @Override
  public void clearAutoLogin( HttpServletResponse response, String clientId ) {
    // We don't do any autologins - we don't need to clear one
  }


  @Override
  public boolean getSupportClearAutoLogin() {
    return false;
  }


  //-----------------------------------------------------------------------------------------------------------------
  // Accessors
  //-----------------------------------------------------------------------------------------------------------------


  public boolean isActive() {
    // A plugin built without a config reports itself active, even where findUser would refuse
    // because of the property.
    return config == null || config.getActive();
  }

}
