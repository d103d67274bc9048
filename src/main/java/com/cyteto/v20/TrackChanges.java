package com.cyteto.v20;

import com.cyteto.v20.log.Logger;

import java.util.HashSet;
import java.util.Set;

public class TrackChanges {

  private static Set<String>
          tracks    = new HashSet<>();

  private static Logger
          logger    = BSM.getLogger( "debug" );



  /**
   * 
   * Start tracking <em>type.field</em>
   * 
   * @param type        class name. May be <code>null</code>
   * @param field
   * 
   */
  public static void track( String type, String field ) {

    // Builds a new set and swaps it in, so the set that isTracked reads is never modified after it
    // is assigned.
    Set<String>
            set = new HashSet<>( tracks );

    // A null field adds nothing. The field and type are trimmed, giving entries like "Type.field"
    // or a bare "field".
    if ( field != null ) {
      field = field.trim();

      if ( type != null ) {
        type = type.trim();
        set.add( type + "." + field );

      } else {
        set.add( field );
      }

    }

    tracks = set;
  }



  /**
   * 
   * Is <em>type.field</em> tracked?
   * <p>
   * Use <code>track</code> for starting tracking.
   *
   * @param type        class name. May be <code>null</code>
   * @param field
   * @return
   * 
   */
  public static boolean isTracked( String type, String field ) {

    // Most calls happen with nothing tracked, so an empty set returns at once.
    if ( tracks.isEmpty() ) {
      return false;
    }

    boolean
            tracked = false;

    if ( field != null ) {

      if ( type != null ) {
        tracked = tracks.contains( type + "." + field );
      }

      // A bare field entry matches that field on any type.
      if ( !tracked ) {
        tracked = tracks.contains( field );
      }

    }

    return tracked;
  }



  /**
   * 
   * Stop tracking
   * 
   */
  public static void stopTrack() {
    tracks = new HashSet<>();
  }



  /**
   * 
   * Log a tracking message
   * 
   * @param message
   * 
   */
  public static void log( String message ) {
    // Logged at fatal with a fresh exception, so the caller's stack trace appears in the log.
    logger.fatal( message, new RuntimeException() );
  }
  
  
  
  /**
   * 
   * Stop tracking and reload tracking info from system properties
   * 
   */
  public static void reload() {
    stopTrack();
    loadProperty( 0 );
  }
  
  
  
  /**
   * Reads TrackChanges.0, TrackChanges.1 and so on. Loading stops at the first missing index, so a
   * gap ends it.
   */
  private static void loadProperty( int i ) {
    
    String
            property = System.getProperty( "TrackChanges." + i );
    
    if ( property != null ) {
      
      String
              type = null,
              field = property;
      
      int
              index = property.indexOf( "." );
      
      // Splits at the first dot: "Foo.bar.baz" tracks type "Foo", field "bar.baz". Without a dot,
      // the whole value is a field on any type.
      if ( index != -1 ) {
        type = property.substring( 0, index );
        field = property.substring( index+1 );
      }
      
      track(type, field);
      
      loadProperty( ++i );
    }
    
  }

}
