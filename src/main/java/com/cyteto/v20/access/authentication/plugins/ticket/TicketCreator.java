/*
 * Refills login tickets for active users of client "0" on a cron schedule run by a daemon Timer.
 * The constructor and reload both call schedule, which cancels any old timer before reading the
 * ticket plugin config again. Each timer task runs createTickets and then schedules its own next
 * run on the same timer, so one chain of tasks runs per timer.
 */
package com.cyteto.v20.access.authentication.plugins.ticket;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.authentication.AuthenticationPluginConfig;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.components.ServerComponent;

import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.quartz.CronExpression;

/**
 * Keeps ticketCount tickets ready for every active user of the default client, on the schedule
 * of the ticket plugin's createTicketsCron (a Quartz cron expression); expired tickets are
 * removed first. Without an active ticket plugin or a cron expression nothing runs.
 */
public class TicketCreator implements ServerComponent {

  public static final String DEFAULT_CLIENT = "0";

  private final TicketMaster ticketMaster;
  private final AccessManager accessManager;

  private Timer timer;


  public TicketCreator( TicketMaster ticketMaster, AccessManager accessManager ) {
    this.ticketMaster = ticketMaster;
    this.accessManager = accessManager;
    // Scheduling starts at construction, so a configured cron runs without waiting for a reload.
    schedule();
  }


  /**
   * Removes expired tickets, then tops up each active user to the configured number of tickets.
   */
  public void createTickets() {
    AuthenticationPluginConfig config = TicketMasterDatastoreConfiguration.getPluginConfig();
    if ( config == null ) {
      return;
    }
    ticketMaster.removeExpired();
    Iterator<User> users = accessManager.getUsers( DEFAULT_CLIENT );
    while ( users.hasNext() ) {
      User user = users.next();
      if ( !user.getActive() ) {
        continue;
      }
      try {
        // Counting starts at the stored number of tickets: a user with 3 tickets and a ticketCount
        // of 5 gets 2 new ones, and none once the count reaches the limit.
        for ( int i = ticketMaster.countTickets( user ); i < config.getTicketCount(); i++ ) {
          ticketMaster.createTicket( user );
        }
      }
      catch ( Exception ex ) {
        // A failure for one user is logged, and the loop moves on to the next user.
        BsmLogger.log( "Cannot create login tickets for " + user, ex );
      }
    }
  }


  @Override
  public synchronized void reload() {
    schedule();
  }


  private synchronized void schedule() {
    // Cancelling first keeps a reload from leaving two timers that run the same job.
    if ( timer != null ) {
      timer.cancel();
      timer = null;
    }
    AuthenticationPluginConfig config = TicketMasterDatastoreConfiguration.getPluginConfig();
    if ( config == null || config.getCreateTicketsCron() == null || config.getCreateTicketsCron().trim().isEmpty() ) {
      return;
    }
    try {
      // The timer runs on a daemon thread, so it never keeps the JVM alive at shutdown.
      timer = new Timer( "TicketCreator", true );
      scheduleNext( timer, new CronExpression( config.getCreateTicketsCron() ) );
    }
    catch ( ParseException ex ) {
      BsmLogger.log( "Invalid cron expression for creating login tickets", ex );
    }
  }


  private void scheduleNext( final Timer currentTimer, final CronExpression cron ) {
    Date next = cron.getNextValidTimeAfter( new Date() );
    // Null means the cron has no later fire time, which ends the chain of runs.
    if ( next == null ) {
      return;
    }
    currentTimer.schedule( new TimerTask() {
      @Override
      public void run() {
        try {
          createTickets();
        }
        catch ( RuntimeException ex ) {
          BsmLogger.log( "Error while creating login tickets", ex );
        }
        scheduleNext( currentTimer, cron );
      }
    }, next );
  }

}
