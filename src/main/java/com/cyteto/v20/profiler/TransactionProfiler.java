/*
 * Collects TransactionProfile entries per transaction in a map stored on the current transaction
 * under the "TransactionProfiler" key. count, start and stop do nothing until activate has been
 * called once. The map and each named profile are created on first use. Profiles flagged for
 * instant logging are logged at start and stop, while the rest are printed together when
 * finishTransaction is called with the transaction.
 */
package com.cyteto.v20.profiler;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Transaction;

import java.util.HashMap;
import java.util.Map;

/**
 * A simple profiler for transactions.
 */
public class TransactionProfiler {


  /**
   * Static, so one activate call enables profiling for every application and transaction in the
   * process.
   */
  private static boolean ACTIVE = false;


  public static void activate() {

    ACTIVE = true;
  }


  public static void count( String name, Application application ) {

    if( ACTIVE ) {

      Map<String, TransactionProfile> profiles =
          (Map) application.currentTransaction().get( "TransactionProfiler" );

      if( profiles == null ) {
        profiles = new HashMap<>();
        application.currentTransaction().put( "TransactionProfiler", profiles );
      }

      TransactionProfile profile = profiles.get( name );
      if( profile == null ) {

        profile = new TransactionProfile( name );
        profiles.put( name, profile );
      }

      profile.count();
    }
  }


  public static void start( String name, Application application ) {

    start( name, application, true );
  }


  /**
   * instantLog is stored only when the profile is created. A later start with a different flag
   * still logs according to its argument, but stop keeps the original setting.
   */
  public static void start( String name, Application application, boolean instantLog ) {

    if( ACTIVE ) {

      Map<String, TransactionProfile> profiles =
          (Map) application.currentTransaction().get( "TransactionProfiler" );

      if( profiles == null ) {
        profiles = new HashMap<>();
        application.currentTransaction().put( "TransactionProfiler", profiles );
      }

      TransactionProfile profile = profiles.get( name );
      if( profile == null ) {

        profile = new TransactionProfile( name, instantLog );
        profiles.put( name, profile );
      }

      if( instantLog ) {

        application.log( name + " start" );
      }

      profile.begin();
    }
  }


  /**
   * A stop for a name with no map or no profile is ignored, and end itself ignores profiles with
   * no pending begin.
   */
  public static void stop( String name, Application application ) {

    if( ACTIVE ) {

      Map<String, TransactionProfile> profiles =
          (Map) application.currentTransaction().get( "TransactionProfiler" );

      if( profiles != null ) {
        TransactionProfile profile = profiles.get( name );
        if( profile != null ) {

          profile.end();

          if( profile.instantLog ) {
            application.log( profile.toString() );
          }
        }
      }
    }
  }


  /**
   * Does not check ACTIVE; it reads whatever map the transaction holds, and produces no output
   * when there is no map.
   */
  public static void finishTransaction( Application application, Transaction transaction ) {

    Map<String, TransactionProfile> profiles =
        (Map) transaction.get( "TransactionProfiler" );

    if( profiles != null ) {
      StringBuilder msg = new StringBuilder();
      msg.append( "\n" );
      // Instant-log profiles were already logged at stop, so they are filtered out; sorting uses
      // compareTo, which places counters before timings.
      profiles.values().stream()
          .filter( profile -> !profile.instantLog )
          .sorted()
          .forEach( profile -> msg.append( profile ).append( "\n" ) );

      // more than the leading line break means at least one profile was added
      if( msg.length() > 1 ) {

        application.log( "TransactionProfiler" + "\n" + msg );
      }
    }
  }

}
