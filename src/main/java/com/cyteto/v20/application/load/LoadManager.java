/*
 * Feeds three LoadTracker instances, for SQL, IO and memory, with hits from the track methods.
 * Threads below normal priority are slowed before each hit by a sleep that grows with the current
 * load of that tracker. System properties read in the constructor switch counting and sleeping on
 * or off and can start a thread that logs all three loads periodically.
 */
package com.cyteto.v20.application.load;

import com.cyteto.v20.document.Value;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.apache.log4j.Logger;

/**
 * Tracks SQL, IO and memory load and slows down background threads accordingly, to protect the
 * performance of the main users of the application server.
 */
public class LoadManager {

  
  /**
   * Each tracker is fed only by its matching trackSQL, trackIO or trackMemory call.
   */
  private LoadTracker sqlTracker, ioTracker, memoryTracker;
  private boolean active = true;
  
  /**
   * Built when the class loads, so the system properties read in the constructor must be set
   * before its first use.
   */
  public static LoadManager instance = new LoadManager();
  
  
  private boolean sleep;

  
  
  public LoadManager() {
    // Defaults: a 100-second rolling-max window, a 3-second rolling average, and 100 seconds of
    // warm-up before a tracker reports load.
    this( 100, 3, 100 );
  }
  
  
  public LoadManager( int rollingMaxSeconds, int rollingAverageSeconds, int initializedAfterSeconds ) {
    this.sqlTracker = new LoadTracker( rollingMaxSeconds, rollingAverageSeconds, initializedAfterSeconds );
    this.ioTracker = new LoadTracker( rollingMaxSeconds, rollingAverageSeconds, initializedAfterSeconds );
    this.memoryTracker = new LoadTracker( rollingMaxSeconds, rollingAverageSeconds, initializedAfterSeconds );

    this.active = Value.toBoolean( System.getProperty( "bsm.loadManager.active", "1" ) );
    // Sleeping needs counting to be active as well, and it is turned off when the parallel-figures
    // property is set.
    this.sleep =
        active
        && Value.toBoolean( System.getProperty( "bsm.loadManager.sleep.active", "1" ) )
        && !Value.toBoolean( System.getProperty( "bsm.figures.parallel.threads.active", "0" ) );

    final int logEveryNSeconds =
        Value.toInt( System.getProperty( "bsm.loadmanager.log_every_n_seconds", "0" ) );
    // The thread is started only for a positive interval and loops forever; it logs at fatal
    // level, so the lines appear unless logging is switched off entirely.
    if ( logEveryNSeconds > 0 ) {
      new Thread() {
        public void run() {
          Logger logger = Logger.getLogger( "bsm.application.LoadManager" );
          NumberFormat format = new DecimalFormat( "0.0" );
          while ( true ) {
            try {
              Thread.sleep( logEveryNSeconds * 1000 );
            } catch ( InterruptedException e ) {}
            logger.fatal(
                "Load SQL: "
                    + format.format( sqlTracker.getLoad() * 100 )
                    + "% IO: "
                    + format.format( ioTracker.getLoad() * 100 )
                    + "% MEM: "
                    + format.format( memoryTracker.getLoad() * 100 )
                    + "%" );
          }
        }
      }.start();
    }
    
    
  }
  
  
  public void trackSQL() {
    track( sqlTracker );
  }

  
  public void trackIO() {
    track( ioTracker );
  }
  
  
  public void trackMemory() {
    track( memoryTracker );
  }

  
  /**
   * Priority 5 is Thread.NORM_PRIORITY, so only threads with a priority lowered below it count as
   * background.
   */
  private boolean isBackground() {
    return Thread.currentThread().getPriority() < 5;
  }
  
  
  private void track( LoadTracker tracker ) {
    
    // The load is read under the tracker's lock, but the sleep happens outside it, so other
    // threads can keep hitting the tracker. For example, a load of 0.5 gives a 5 ms sleep and a
    // load of 1.0 gives 10 ms.
    if ( isBackground() && sleep ) {
      float load = 0f;
      synchronized ( tracker ) {
        load = tracker.getLoad();
      }
      if ( load > 0  ) {
        long sleepMillis = (long)( load * 10 );
        try {
          Thread.sleep( sleepMillis, 0 );
        } catch ( InterruptedException e ) {
        }
      }
    }

    // The hit is counted after any sleep, so a throttled background call still adds to the load it
    // was throttled by.
    if ( active )
      synchronized ( tracker ) {
        tracker.hit();
      }
    
  }
  
  
  /**
   * Unweighted mean of the three loads: 0.3, 0.6 and 0.0 give 0.3.
   */
  public float getAverageLoad() {
    return (
        sqlTracker.getLoad()
        + ioTracker.getLoad()
        + memoryTracker.getLoad()
        ) / (float)3.0;
  }
  
  
}
