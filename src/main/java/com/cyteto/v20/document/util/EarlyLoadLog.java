/*
 * Counts early-load messages and keeps sample stack traces for each, then writes a periodic
 * report. log records calls in a concurrent map keyed by message text. createReport prints every
 * entry sorted by count, sends entries at or over the health limit to SystemHealthLogger, and
 * empties the map. The single instance is created through Holder, and the class's static block
 * registers it with ReloadManager. reload rereads the period and limit from system properties.
 */
package com.cyteto.v20.document.util;

import com.cyteto.v20.J;
import com.cyteto.v20.application.ComponentApplication;
import com.cyteto.v20.application.ReloadHook;
import com.cyteto.v20.application.ReloadManager;
import com.cyteto.v20.application.health.SystemHealthLogger;
import com.cyteto.v20.document.EarlyLoadException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.log.Logger;
import com.cyteto.v20.util.ThreadUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Internal logger that collects early load messages together with the
 * number of calls and their stack traces.
 */

public class EarlyLoadLog implements ReloadHook {
  
  
  static {
    // Calling getInstance here initialises Holder, so the constructor and its first reload run
    // when the class loads.
    ReloadManager.register( EarlyLoadLog.getInstance() );
  }
  
  
  /**
   * -1 means no report has been written yet, which lets the first createReport call run at once.
   */
  private long lastReport = -1; 
  
  
  /**
   * Milliseconds between reports, also used as the age after which an entry's count restarts.
   */
  private long reportPeriod;
  
  
  /**
   * Count at or above which an entry is also sent to SystemHealthLogger.
   */
  private long systemHealthLimit;

  
  /**
   * Equality and hash code depend on the message only, matching the map key.
   */
  private static final class EarlyLoadMessage
      implements Comparable<EarlyLoadMessage> {
    
    
    String        message;
    int           count = 0;
    /**
     * A set, so identical stack-trace text taken more than once is kept only once.
     */
    Set<String>   stacktraces = new HashSet();
    /**
     * Set once when the entry is created and never updated afterwards.
     */
    long          created = System.currentTimeMillis();


    @Override
    public int hashCode() {
      return message.hashCode();
    }
    
    
    @Override
    public boolean equals( Object o ) {
      
      if( o instanceof EarlyLoadMessage ) return Objects.equals( message, ( (EarlyLoadMessage) o ).message );
      else return false;
      
    }


    // Highest count first, equal counts ordered by message
    @Override
    public int compareTo( EarlyLoadMessage o ) {

      int diff = o.count - count;
      if( diff != 0 ) return diff;
      // A null message sorts before a non-null one when counts are equal.
      if( message == null || o.message == null ) return message == o.message ? 0 : ( message == null ? -1 : 1 );
      return message.compareTo( o.message );

    }
    

  }

  
  private Map<String,EarlyLoadMessage> earlyLoads = new ConcurrentHashMap();


  private EarlyLoadLog() {
    reload();
  }


  public static EarlyLoadLog getInstance() {
    return Holder.INSTANCE;
  }


  /**
   * Logs a call for an early-loaded template or reference.
   * 
   * @param message Message describing the early load call
   */
  
  public void log( String message ) {
    
    if( message == null ) return;
    
    // The default entry is only built for storage; it enters the map through the put at the end.
    EarlyLoadMessage earlyLoad = earlyLoads.getOrDefault( message, new EarlyLoadMessage() );

    // An entry older than reportPeriod restarts its count from zero.
    if( System.currentTimeMillis() - earlyLoad.created > reportPeriod )
      earlyLoad.count = 0;

    earlyLoad.message = message;

    // A trace is taken on the first call, and then whenever the count before incrementing is a
    // multiple of 1000, i.e. the 1st, 1001st and 2001st calls.
    if( J.isEmpty( earlyLoad.stacktraces ) || earlyLoad.count % 1000 == 0 )
      earlyLoad.stacktraces.add( ThreadUtils.getNiceTrace( new EarlyLoadException() ) );

    earlyLoad.count++;

    earlyLoads.put( message, earlyLoad );

  }
  

  public void createReport( Logger logger ) {

    long currentTime = System.currentTimeMillis();
    
    // With the default period of 14400000 ms, a report runs at most once every four hours.
    if( ( lastReport == -1 ) || (currentTime - lastReport >= reportPeriod ) ) {
    
      if( !earlyLoads.isEmpty() ) {

        // lastReport only moves forward when there is something to report, so an empty check does
        // not restart the period.
        lastReport = currentTime;
        long healthLimit = systemHealthLimit;
        
        logger.log( "* * *" );
        logger.log( "" );
        logger.log( "=================================================" );
        logger.log( "Early load messages : number of calls" );
        logger.log( "" );
        // TreeSet uses compareTo, which orders by descending count and then by message. Since
        // messages are unique map keys, no entry is lost as a duplicate.
        SortedSet<EarlyLoadMessage> sorted = new TreeSet( earlyLoads.values() );
        for( EarlyLoadMessage earlyLoad : sorted ) {
          logger.log( earlyLoad.message + " : " + earlyLoad.count );
          // E.g. with the default limit of 100000, an entry with 100000 calls triggers a health
          // log entry.
          if( earlyLoad.count >= healthLimit ) {
            ComponentApplication application = new ComponentApplication( "0" );
            SystemHealthLogger.log( "EarlyLoad WarnLimit Exceeded", earlyLoad.message, 
                    earlyLoad.count + " calls to " + earlyLoad.message + " recorded in the last 24h."
                    + " Please check earlyload.log for optimization options.", null, application );
          }
        }
          

        logger.log( "" );
        logger.log( "" );
        logger.log( "=================================================" );
        logger.log( "Stack traces" );
        logger.log( "");
        for( EarlyLoadMessage earlyLoad : sorted ) {
          logger.log( "" );
          logger.log( "--------------------------------------" );
          logger.log(
              earlyLoad.message + " : "
            + earlyLoad.count + " calls / "
            + earlyLoad.stacktraces.size() + " different stack trace(s)"
          );
          logger.log( "--------------------------------------" );
          int i = 1;
          for( String stacktrace : earlyLoad.stacktraces ) {
            logger.log( "" );
            logger.log( 
                    "#" + i + "\n"
                    + stacktrace );
            i++;
          }
        }
        
        // The report empties the map, so counts and traces start over for the next period.
        earlyLoads.clear();
        
      }
      
    }
    
  }


  @Override
  public void reload() {
    // The default values are 14400000 ms for the period and 100000 calls for the limit.
    // Value.toLong parses the property text.
    reportPeriod = Value.toLong( System.getProperty( "bsm.earlyload.reportPeriod", "14400000" ) ); // 4 hours
    systemHealthLimit = Value.toLong( System.getProperty( "bsm.earlyload.systemHealthLimit", "100000" ) ); // 100.000 calls
  }


  @Override
  public String getUniqueId() {
    // The simple class name, EarlyLoadLog, serves as the id.
    return getClass().getSimpleName();
  }


  @Override
  public int compareTo( ReloadHook o ) {
    return Integer.MAX_VALUE;
  }


  /**
   * The JVM creates INSTANCE when Holder is first used, and getInstance is its only reference
   * here.
   */
  private static final class Holder {
    private static final EarlyLoadLog INSTANCE = new EarlyLoadLog();
  }
  
  
}
