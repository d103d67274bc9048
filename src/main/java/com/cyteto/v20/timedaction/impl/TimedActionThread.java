/*
 * Runs a low-priority daemon loop that wakes when wakeup is called or after the configured period,
 * then runs one timed-action check while holding the server's shared background-action semaphore.
 * waitForWork and wakeup share the hasWork flag under this thread's monitor, so a wakeup arriving
 * while no wait is in progress makes the next wait return at once. shutDown only wakes the loop,
 * which ends once the server reports shutdown.
 */
package com.cyteto.v20.timedaction.impl;

import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.SystemConfig;
import com.cyteto.v20.timedaction.TimedActionManager;

import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class TimedActionThread extends Thread {

  /**
   * Static and set by each constructor; holds milliseconds after conversion, e.g. 5 minutes
   * becomes 300000.
   */
  private static double CHECK_AFTER_MS;

  private boolean hasWork = false;


  public synchronized void waitForWork() throws InterruptedException {
    if ( !hasWork && !Server.isShutDown() ) {
      // With a period of 0 this is wait(0), which blocks until wakeup calls notify.
      wait ( (long) CHECK_AFTER_MS );
    }
    // Cleared whether the wait ended by notify or by timeout.
    hasWork = false;
  }


  public synchronized void wakeup() {
    hasWork = true;
    notify();
  }

  
  private static Logger logger = Logger.getLogger ( "bsm.timeserver" );

  private TimedActionManager timedActionManager;

  /**
   * Skips checks without ending the loop.
   */
  public boolean stopped = false;


  public TimedActionThread ( TimedActionManager timedActionManager, 
      SystemConfig systemConfig ) {
    
    this.timedActionManager = timedActionManager;
    
    setPriority ( Thread.MIN_PRIORITY );
    setDaemon ( true );
    setName ( "bsm.TimeServer" );

    CHECK_AFTER_MS = systemConfig.getTimedActionPeriodMinutes(); 
    if ( CHECK_AFTER_MS == 0 ) {
      logger.fatal ( "TimedActionPeriod is 0. Timed actions will not be performed." );
    }
    else {
      CHECK_AFTER_MS *= 1000 * 60; // minutes to millis
    }
  }

  @Override
  public void run() {
    try {
      while ( !Server.isShutDown() ) {        

        waitForWork();

        if ( !Server.isShutDown()
          && ! stopped ) {       

          boolean hasSemaphore = false;
          try {
            if ( Server.backgroundAction.tryAcquire ( 60 * (long) CHECK_AFTER_MS,
                TimeUnit.SECONDS ) ) {
              hasSemaphore = true;
              timedActionManager.checkForWork();
            }
          }
          catch ( Exception ex ) {
            logger.error ( "Error while performing timed actions", ex );
          }
          finally {
            // Released only when acquired, so a failed tryAcquire skips this round without
            // touching the permit count.
            if ( hasSemaphore ) {
              Server.backgroundAction.release();
            }
          }
        }
      }
    }
    catch ( InterruptedException ex ) {
      // ignore
    }
  }


  public void shutDown() {
    wakeup();
  }

}
