package com.cyteto.v20.access.authentication.plugins;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.authentication.AuthenticationPlugin;
import com.cyteto.v20.access.authentication.AuthenticationPluginConfig;
import com.cyteto.v20.access.authentication.AutoLogin;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.ldap.FilterResult;
import com.cyteto.v20.ldap.LdapAuthentication;
import com.cyteto.v20.ldap.LdapConnection;
import com.cyteto.v20.ldap.LdapEntry;
import com.cyteto.v20.ldap.LdapServerConfig;
import com.cyteto.v20.ldap.LdapServers;
import com.cyteto.v20.util.StringUtils;

import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Standard authentication against LDAP server used for login of a user.
 * It searches in the entire base again for the login name for the user to login to.
 * It doesn't authenticate against the current logged in user as spnego does.
 *
 */
public class StandardLdapAuthentication
  implements AuthenticationPlugin {


  protected AccessManager accessManager;
  protected AuthenticationPluginConfig config;


  public StandardLdapAuthentication( AuthenticationPluginConfig config, AccessManager accessManager ) {
    this.accessManager = accessManager;
    this.config = config;
  }


  @Override
  public User findUser( String login, String password, String clientId, boolean loginCaseSensitive ) {

    if( J.isNull( password ) ) {
      return null;
    }

    User user = accessManager.findUserByLogin( login, clientId, loginCaseSensitive );
    User loggedInUser = null;

    if( user != null ) {
      try {

        String ldapServerName = config.getLdapServer();
        LdapServerConfig ldapServerConfig = LdapServers.get( ldapServerName );

        LdapConnection connection = LdapConnection.of( ldapServerConfig );

        // Try to find the login in the ldap server
        String filterExpression = config.getLdapFilterExpression();
        filterExpression = StringUtils.replace( filterExpression, "$Login", escapeFilterValue( login ) );

        FilterResult result = connection.filter(
          filterExpression, 2, false, 0 );

        if( result.size() == 0 ) {

          // We could not find a login in the LDAP server

        }
        else if( result.size() > 1 ) {

          // Ambiguous results, error in configuration
          BsmLogger.logger.error(
            "Invalid filter expression '" + config.getLdapFilterExpression()
            + "' in authentication plugin '" + config.getName() + "'" );

        }
        else {

          // Found one result
          LdapEntry entry = result.get( 0 );

          // Use this result to authenticate with the given password
          LdapServerConfig userServerConfig = new LdapServerConfig( ldapServerConfig );
          userServerConfig.setAuthentication( LdapAuthentication.SIMPLE.getName() );
          userServerConfig.setPrincipal( entry.getName() + "," + ldapServerConfig.getBaseDN() );
          userServerConfig.setCredentials( password );
          BsmLogger.logger.warn(
            "Try connect to ldap server '" + userServerConfig.getServer()
            + "', base '" + userServerConfig.getBaseDN()
            + "', principal '" + userServerConfig.getPrincipal()
            + "', credentials '" + StringUtils.repeat( "*", userServerConfig.getCredentials().length() ) + "'" );
          LdapConnection.of( userServerConfig );
          loggedInUser = user;
          BsmLogger.logger.info( "Successful for user '" + user + "'" );

        }

      }
      catch( NamingException ex ) {
        BsmLogger.logger.error( "Error in standard ldap authentication plugin '" + config.getName() + "'", ex );
      }
      catch( Throwable ex ) {
        BsmLogger.logger.error( "Error in standard ldap authentication plugin '" + config.getName() + "'", ex );
      }

    }

    return loggedInUser;

  }


  /**
   * Escapes the characters with special meaning in an LDAP search filter value.
   */
  private static String escapeFilterValue( String value ) {
    if( value == null ) {
      return null;
    }
    StringBuilder sb = new StringBuilder( value.length() );
    for( char c : value.toCharArray() ) {
      switch( c ) {
        case '\\':
          sb.append( "\\5c" );
          break;
        case '*':
          sb.append( "\\2a" );
          break;
        case '(':
          sb.append( "\\28" );
          break;
        case ')':
          sb.append( "\\29" );
          break;
        case '\0':
          sb.append( "\\00" );
          break;
        default:
          sb.append( c );
      }
    }
    return sb.toString();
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
    // There isn't a thing to do for autologin here. ldap is not autologin authentication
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


}
