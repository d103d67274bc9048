/*
 * Logs a user in from a request parameter by redeeming it through the shared TicketMaster, which
 * looks up and deletes the stored ticket and returns its user or null.
 */
package com.cyteto.v20.access.authentication.plugins;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.authentication.AuthenticationPlugin;
import com.cyteto.v20.access.authentication.AutoLogin;
import com.cyteto.v20.access.authentication.impl.SimpleAutoLogin;
import com.cyteto.v20.access.authentication.plugins.ticket.TicketMaster;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.components.ServerComponent;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Logs users in by a one-time ticket given as request parameter "ticket" (see TicketMaster). No
 * login with password.
 */
public class TicketAuthentication
  implements AuthenticationPlugin, ServerComponent {


  public static final String PARAMETER = "ticket";


  private final TicketMaster ticketMaster;


  public TicketAuthentication( TicketMaster ticketMaster ) {
    this.ticketMaster = ticketMaster;
  }


  @Override
  public User findUser( String login, String password, String clientId, boolean loginCaseSensitive ) {
    // Password logins are never handled; a user gets in only by a ticket.
    return null;
  }


  @Override
  public void reload() {
  }


  @Override
  public boolean getAutoLoginSupported() {
    return true;
  }


  @Override
  public AutoLogin autoLogin( HttpServletRequest request, String clientId ) {
    String ticket = request.getParameter( PARAMETER );
    // Requests without the parameter skip this plugin without touching the datastore.
    if( ticket == null ) {
      return null;
    }
    try {
      User user = ticketMaster.redeem( ticket, clientId );
      // NetWeaverAuthentication passes the plugin's skipLogin setting at this point, whereas here
      // the auto login is always built with true.
      return user == null ? null : new SimpleAutoLogin( user, true );
    }
    catch( RuntimeException ex ) {
      // redeem declares no checked exceptions, so only runtime errors reach here; they are logged
      // and give no auto login.
      BsmLogger.log( "Error while checking login ticket", ex );
      return null;
    }
  }


  @Override
  public void loginSuccessful( Application application, User user, GuiRuntime guiRuntime ) {
  }


  @Override
  public void clearAutoLogin( HttpServletResponse response, String clientId ) {
    // a ticket works only once, nothing to clear
  }


  @Override
  public boolean getSupportClearAutoLogin() {
    return false;
  }

}
