/*
 * Converts log data between the new Log/LogLevel model and the older byte-coded log, maps levels
 * onto log4j 1 priorities and log4j2 levels, and turns a single LogMessage into a Document.
 * new2old walks the new log's message iterator and forwards each message to the old log, and
 * old2new copies the old log by index into the new one. createDocument fills a document from a
 * template, taking the global "LogMessage" template when none is given. The setLog4j2Level
 * overloads convert a log4j 1 Level or Priority and then funnel into the one overload that calls
 * Configurator.setLevel.
 */
package com.cyteto.v20.log.util;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.log.Log;
import com.cyteto.v20.log.LogMessage;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Priority;
import org.apache.logging.log4j.core.config.Configurator;

public class LogUtils {


  /** Maps a level to the old log's byte code: 0 = info, 1 = warning, 2 = error. */
  public static byte oldLevel( LogLevel level ) {
    if( level == LogLevel.INFO ) return 0;
    if( level == LogLevel.WARNING ) return 1;
    if( level == LogLevel.ERROR ) return 2;
    // Any other level, including DEBUG and null, falls back to 0, so DEBUG sent through oldLevel
    // and then newLevel comes back as INFO.
    return 0;
  }


  public static void new2old( Log newLog, com.cyteto.v20.util.Log oldLog ) {
    Iterator<LogMessage> i = newLog.getMessages();
    while( i.hasNext() ) {
      LogMessage message = i.next();
      Throwable throwable = message.getException();
      BsmException exception = null;

      // A throwable that is not already a BsmException is wrapped, so the old log only ever
      // receives a BsmException or null.
      if( throwable != null ) {
        if( throwable instanceof BsmException ) {
          exception = ( BsmException )throwable;
        } else {
          exception = new BsmException( throwable );
        }
      }

      oldLog.log(
          message.getLevel(),
          message.getMessage(),
          message.getIcons(),
          exception );
    }
  }



  public static void old2new(
      com.cyteto.v20.util.Log oldLog,
      Log newLog ) {

    // Entries are copied in index order from 0 to size-1, each handed to newLog.log unchanged.
    for(int i=0; i < oldLog.size(); i++) {
      newLog.log(oldLog.get(i));
    }

  }


  /** Maps the old log's byte code (0 = info, 1 = warning, 2 = error) to a level. */
  public static LogLevel newLevel( byte type ) {
    if( type == 0 ) return LogLevel.INFO;
    if( type == 1 ) return LogLevel.WARNING;
    if( type == 2 ) return LogLevel.ERROR;
    // Any unknown code, for example 5 or -1, is treated as INFO.
    return LogLevel.INFO;
  }



  public static Priority log4jPriority( LogLevel level ) {
    if( level == LogLevel.INFO ) return Priority.INFO;
    if( level == LogLevel.WARNING ) return Priority.WARN;
    if( level == LogLevel.ERROR ) return Priority.ERROR;
    // DEBUG is not listed and ends up here, so it maps to Priority.INFO rather than
    // Priority.DEBUG.
    return Priority.INFO;
  }


  /**
   * Ranks DEBUG < INFO < WARNING < ERROR < any other level and returns -1, 0 or 1. For example,
   * compare(WARNING, INFO) skips both DEBUG checks, finds level2 == INFO and returns 1. Two
   * different levels outside these four both reach the final line and return 1, whichever order
   * they are passed in.
   */
  public static int compare( LogLevel level1, LogLevel level2 ) {
    if( level1 == level2 ) return 0;
    if( level1 == LogLevel.DEBUG ) return -1;
    if( level2 == LogLevel.DEBUG ) return 1;
    if( level1 == LogLevel.INFO ) return -1;
    if( level2 == LogLevel.INFO ) return 1;
    if( level1 == LogLevel.WARNING ) return -1;
    if( level2 == LogLevel.WARNING ) return 1;
    if( level1 == LogLevel.ERROR ) return -1;
    return 1;
  }


  public static Document createDocument(
    int index,
    LogMessage message,
    Application application ) {

    // A null template makes the overload below fetch the global one, and a null datastore is
    // passed on to createNew.
    return createDocument(
      index,
      message,
      application,
      null,
      null );
  }


  public static Document createDocument(
      int index,
      LogMessage message,
      Application application,
      DocumentTemplate template,
      Datastore datastore) {

    if(template == null) {
      template = getTemplate(application);
    }

    Document document = template.createNew(
      application,
      datastore,
      application.getClientId());

    // The level goes in twice, as its ordinal for sorting or filtering and as its name for
    // display.
    document.set("Index", new Value(index), true);
    document.set("Timestamp", new Value(message.getTime()));
    document.set("Level", new Value(message.getLevel().getOrdinal()));
    document.set("LevelName", new Value(message.getLevel().getName()));
    // The message is localized for this application before it is stored.
    document.set("Message", new Value(message.getMessage().toString(application)));

    Throwable ex = message.getException();
    String exception = null;
    String exceptionMessage = null;
    String stacktrace = null;
    // When the message has no throwable, the three exception fields stay null, but they are still
    // written below, so every document gets these fields set.
    if (ex != null) {
      exception = ex.getClass().getSimpleName();
      exceptionMessage = ex.getMessage();
      StringWriter stackWriter = new StringWriter();
      // printStackTrace fills the StringWriter, which turns the whole trace, including causes,
      // into one string.
      ex.printStackTrace(new PrintWriter(stackWriter));
      stacktrace = stackWriter.toString();
    }

    document.set("Exception", new Value(exception));
    document.set("ExceptionMessage", new Value(exceptionMessage));
    document.set("StackTrace", new Value(stacktrace));

    DocumentLink link1 = message.getLink1();
    DocumentLink link2 = message.getLink2();

    document.set("Link1", new Value(link1));
    document.set("Link2", new Value(link2));

    List<LocalizeableObject> values = message.getValues();
    // Only the first ten values are stored, as Value0 to Value9, and a null list skips the loop. A
    // null entry leaves its slot unset: for [a, null, c], only Value0 and Value2 are written.
    for( int i=0; values != null && i<10 && i < values.size(); i++) {
      LocalizeableObject value = values.get( i );
      if (value != null) {
        document.setValue("Value" + i, value.toString(application));
      }
    }

    return document;
  }


  /**
   * Determines and returns a template to create a log entry.
   * @param application
   *   The application object.
   * @return
   *   The global "LogMessage" template of the "Log" folder.
   */
  public static DocumentTemplate getTemplate(Application application) {
    application.getComponentOfType(LogTemplates.class);
    return Templates.getGlobalTemplate("Log", "LogMessage");
  }




  public static void setLog4j2Level( String category, org.apache.log4j.Level level) {
    // The log4j 1 level is converted first, then the log4j2 overload applies it.
    setLog4j2Level(category, log4jToLog4j2(level));
  }


  public static void setLog4j2Level( String category, Priority priority ) {
    setLog4j2Level(category, log4jToLog4j2(priority));
  }

  public static void setLog4j2Level( String category, org.apache.logging.log4j.Level level ) {
    // Changes the level of the named category in the running log4j2 configuration.
    Configurator.setLevel(category, level);
  }


  public static org.apache.logging.log4j.Level log4jToLog4j2( org.apache.log4j.Priority priority ) {
    // Any int value not listed below maps to ALL.
    switch(priority.toInt()) {
      case org.apache.log4j.Priority.DEBUG_INT :
        return org.apache.logging.log4j.Level.DEBUG;
      case org.apache.log4j.Priority.INFO_INT :
        return org.apache.logging.log4j.Level.INFO;
      case org.apache.log4j.Priority.WARN_INT :
        return org.apache.logging.log4j.Level.WARN;
      case org.apache.log4j.Priority.ERROR_INT :
        return org.apache.logging.log4j.Level.ERROR;
      case org.apache.log4j.Priority.FATAL_INT :
        return org.apache.logging.log4j.Level.FATAL;
      case org.apache.log4j.Priority.OFF_INT :
        return org.apache.logging.log4j.Level.OFF;
      default :
        return org.apache.logging.log4j.Level.ALL;
    }
  }


  public static org.apache.logging.log4j.Level log4jToLog4j2( org.apache.log4j.Level level ) {
    // The log4j 1 TRACE level has no case here, so it becomes ALL, not TRACE.
    switch(level.toInt()) {
      case org.apache.log4j.Priority.DEBUG_INT :
        return org.apache.logging.log4j.Level.DEBUG;
      case org.apache.log4j.Priority.INFO_INT :
        return org.apache.logging.log4j.Level.INFO;
      case org.apache.log4j.Priority.WARN_INT :
        return org.apache.logging.log4j.Level.WARN;
      case org.apache.log4j.Priority.ERROR_INT :
        return org.apache.logging.log4j.Level.ERROR;
      case org.apache.log4j.Priority.FATAL_INT :
        return org.apache.logging.log4j.Level.FATAL;
      case org.apache.log4j.Priority.OFF_INT :
        return org.apache.logging.log4j.Level.OFF;
      default :
        return org.apache.logging.log4j.Level.ALL;
    }
  }


}
