package com.cyteto.v20;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.scripting.InterpreterTimelineAction;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.lang.MemoryUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Collection of debug switches to activate on demand in the server.
 */
public class Debug {


  /**
   * Flags that you can set to influence the behavior while developing
   */
  public static enum Flags {
    /**
     * Show OpenOffice installation, Search for OpenOffice path
     */
    ShowOpenOffice

  }
  ;

  /**
   * Holds the SQL statement fragment to track. null means tracking is off.
   */
  public static String logPointStatement = null;



  /**
   * Tracks document field changes
   * @param documentType
   * @param field the field name
   */
  public static void trackChanges( String documentType, String field ) {
    Document.trackChanges( documentType, field );
  }



  public static void stopTrackChanges() {
    Document.stopTrackChanges();
  }



  /**
   * Sets the statement part of the SQL statements to track
   * @param statementPart
   */
  public static void trackSql( String statementPart ) {
    logPointStatement = statementPart;
  }



  public static void stopTrackSql() {
    logPointStatement = null;
  }



  public static void help() {
    help( null );
  }



  /**
   * The help text is always written to the log at FATAL level. It is then shown in the interpreter
   * window only for a GUI application with interpreter access; without an application or GUI, it
   * goes to standard output.
   */
  public static void help( Application application ) {

    StringWriter sout = new StringWriter();
    try {
      FileUtils.pipe( Debug.class.getResourceAsStream( "Debug.help" ), sout );
    } catch( IOException ex ) {
      // If reading fails, whatever was piped so far is still logged and shown.
      BSM.fatal( ex, "Error loading help file" );
    }
    BSM.fatal( sout.toString() );

    if ( application != null && application.hasGui() ) {
      if ( InterpreterTimelineAction.hasAccess( application ) ) {
        application.getInterpreter().runWindow( sout.toString() );
      } else {
        application.showMessage( Loc.access( "Access denied" ) );
      }
    } else {
      System.out.println( sout.toString() );
    }
  }



  /**
   * Forces creation of objects in RAM to read the RAM allocation.
   * @param bytes
   * @return the list holding the allocated objects
   */
  public static Object allocate( long bytes ) {
    // Allocates one object per 8 bytes requested, for example 1024 bytes gives 128 objects. The
    // caller must hold the returned list to keep the memory in use.
    List< Object > list = new ArrayList<>();
    long count = bytes / 8;
    for ( int i = 0; i < count; i++ ) {
      list.add( new Object() );
    }
    return list;
  }
  public static Object allocateMegas( long megas ) {
    List< Object > list = new ArrayList<>();
    long bytes = megas * MemoryUtils.MB;
    // The divisor here is 13, unlike 8 in allocate and allocateGigas.
    long count = bytes / 13;
    for ( int i = 0; i < count; i++ ) {
      list.add( new Object() );
    }
    return list;
  }



  public static Object allocateGigas( long gigas ) {
    List< Object > list = new ArrayList<>();
    long bytes = gigas * MemoryUtils.GB;
    long count = bytes / 8;
    for ( int i = 0; i < count; i++ ) {
      list.add( new Object() );
    }
    return list;

  }

}
