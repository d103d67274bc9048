package com.cyteto.v20.multiclient;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.mail.mail2.SmtpServer;

/**
 * What the server keeps of one client for its sessions: the registered {@link Client} (null if
 * the client is unknown, as in single-client mode) and its mail settings.
 */
public class ClientData {

  private final String clientId;

  public ClientData( String clientId ) {
    this.clientId = clientId;
  }

  public Client getClient() {
    return ClientManager.getInstance().get( clientId );
  }

  /**
   * @return the SMTP server linked by the client, or the "Default" SMTP server if the client links
   *   none or is unknown
   */
  public SmtpServer getDefaultSmtpServer( Application application ) {
    Client client = getClient();
    DocumentLink link = client == null ? null : client.getDefaultSmtpServer();
    if( link != null && !link.isNull() ) {
      try {
        return new SmtpServer( application.load( link ) );
      }
      catch( Exception ex ) {
        application.log( ex );
      }
    }
    return SmtpServer.load( application, "Default" );
  }

}
