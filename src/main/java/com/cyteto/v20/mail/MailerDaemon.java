/*
 * Runs as a background loop that calls BsmMailer.sendScheduled with the daemon's session and log,
 * then waits a minute and repeats until shutdown or a stop request.
 */
package com.cyteto.v20.mail;

import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.application.components.impl.BasicDaemon;
import com.cyteto.v20.log.base.Log4JLog;

/**
 * Sends the scheduled mails once they are due; it looks for them once a minute.
 */
public class MailerDaemon extends BasicDaemon implements ServerComponent {

  private final static int SLEEP_SECONDS = 60;


  @Override
  public void reload() {
  }


  @Override
  public void work() {
    while ( !Server.isShutDown() && !stopRequest() ) {
      try {
        // Errors are caught so that one failed round does not end the daemon; the next round comes
        // a minute later.
        BsmMailer.getInstance().sendScheduled( application, application.getComponentOfType( Log4JLog.class ) );
      } catch ( Exception ex ) {
        Server.getServer().log( ex, "Error while sending scheduled mails." );
      }
      try {
        // The wait is split into one-second sleeps, so a stop request or shutdown is noticed
        // within about a second instead of after 60. An interrupt ends the daemon.
        for ( int i = 0; i < SLEEP_SECONDS && !Server.isShutDown(); i++ ) {
          if ( stopRequest() ) {
            return;
          }
          Thread.sleep( 1000 );
        }
      } catch ( InterruptedException ex ) {
        return;
      }
    }
  }

}
