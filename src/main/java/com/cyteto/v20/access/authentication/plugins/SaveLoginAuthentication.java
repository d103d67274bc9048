/*
 * Extends the password check with a remember-me cookie per client. After a login, loginSuccessful
 * writes a cookie named from the configured cookie name, an underscore and the client id, holding
 * the user's numeric id. On later requests autoLogin scans the request cookies for that name,
 * parses the id and loads the user, returning a SimpleAutoLogin that carries the config's
 * skip-login flag.
 */
package com.cyteto.v20.access.authentication.plugins;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.authentication.AuthenticationPluginConfig;
import com.cyteto.v20.access.authentication.AutoLogin;
import com.cyteto.v20.access.authentication.impl.SimpleAutoLogin;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.EmergencyFlags;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SaveLoginAuthentication
  extends LoginPasswordAuthentication {


  /**
   * Writes ids as plain digits with no grouping, so 1234 becomes "1234". Parsing reads the leading
   * number, so "42" yields 42.
   */
  public static final NumberFormat userIdFormat = new DecimalFormat( "####" );


  public SaveLoginAuthentication( AuthenticationPluginConfig config, AccessManager accessManager ) {
    super( config, accessManager );
  }


  @Override
  public boolean getAutoLoginSupported() {
    return true;
  }


  @Override
  public AutoLogin autoLogin( HttpServletRequest request, String clientId ) {
    Cookie[] cookies = request.getCookies();
    String cookieName = config.getCookieName() + "_" + clientId;
    for( int i = 0; cookies != null && i < cookies.length; i++ ) {
      String name = cookies[i].getName();
      // Names are matched by prefix, so with cookie name login and client 7 a cookie named login_7
      // is accepted.
      if( name == null || ! name.startsWith( cookieName ) ) {
        continue;
      }
      String userId = cookies[i].getValue();
      try {
        // A value with no leading number throws ParseException, which is swallowed so the loop
        // tries the next cookie. An id with no matching user is skipped the same way.
        User user = accessManager.getUserById( clientId, userIdFormat.parse( userId ).intValue() );
        if( user == null ) {
          continue;
        }
        return new SimpleAutoLogin( user, config.getSkipLogin() );
      }
      catch( ParseException ex ) {
      }
    }
    // None of the cookies contained a persistent login string --> no autologin
    return null;
  }

  @Override
  public void loginSuccessful( Application application, User user, GuiRuntime guiRuntime ) {
    String userId = (user == null) ? "" : userIdFormat.format( user.getId().intValue() );
    Cookie cookie = new Cookie( config.getCookieName() + "_" + user.getClientId(), userId );
    // A max age of -1 makes a session cookie that is dropped when the browser closes. Otherwise
    // the configured lifetime in seconds applies.
    if( config.getDeleteAfterBrowserSession() ) {
      cookie.setMaxAge( -1 );
    }
    else {
      cookie.setMaxAge( config.getSaveLoginMaxAgeSeconds() );
    }
    if(EmergencyFlags.supportCookieHttpOnly) {
      cookie.setHttpOnly( true );
    }
    if( EmergencyFlags.supportCookieSecure ) {
      // The Secure flag mirrors whether the current servlet request arrived over a secure channel.
      boolean secure = guiRuntime.getBSMRequestFacade().getServletRequest().isSecure();
      cookie.setSecure( secure );
    }
    guiRuntime.addCookie( cookie );
  }


  /**
   * Replaces the remember-me cookie with an empty value under the same name, so a later autoLogin
   * on it finds no number to parse.
   */
  public void clearAutoLogin( HttpServletResponse response, String clientId, boolean secure ) {
    Cookie cookie = new Cookie( config.getCookieName() + "_" + clientId, "" );
    if(EmergencyFlags.supportCookieHttpOnly) {
      cookie.setHttpOnly( true );
    }
    if( EmergencyFlags.supportCookieSecure ) {
      cookie.setSecure( secure );
    }
    response.addCookie( cookie );
  }


  @Override
  public boolean getSupportClearAutoLogin() {
    return true;
  }


  public User findUser( Application application, String login, String password, boolean loginCaseSensitive ) {
    return null;
  }
}
