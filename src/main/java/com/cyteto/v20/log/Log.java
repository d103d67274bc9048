package com.cyteto.v20.log;

import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.locale.LocalizeableObject;

import java.util.Iterator;

/**
 * A log collects messages of several levels. The level constants are here so that callers can
 * write Log.ERROR; the convenience methods build a {@link LogMessage} and pass it to
 * {@link #log(LogMessage)}.
 */
public interface Log {

    LogLevel DEBUG = LogLevel.DEBUG;

    LogLevel INFO = LogLevel.INFO;

    LogLevel WARNING = LogLevel.WARNING;

    LogLevel ERROR = LogLevel.ERROR;


    void log( LogMessage message );


    /**
     * All messages, in the order they were logged.
     */
    Iterator<LogMessage> getMessages();


    /**
     * The messages of the legacy level code (0 = info, 1 = warning, 2 = error).
     */
    Iterator<LogMessage> getMessages( byte requiredSeverity );


    /**
     * The messages of exactly this level; null gives all messages.
     */
    Iterator<LogMessage> getMessages( LogLevel requiredLogLevel );


    /**
     * Logs every message of the other log, in its order.
     */
    default void logAll( Log log ) {
        Iterator<LogMessage> messages = log.getMessages();
        while ( messages.hasNext() ) {
            log( messages.next() );
        }
    }


    default void log( LogLevel level, LocalizeableObject message ) {
        log( new LogMessage( level, message ) );
    }


    default void log( LogLevel level, LocalizeableObject message, Throwable exception ) {
        log( new LogMessage( level, message, exception ) );
    }


    default void log( LogLevel level, LocalizeableObject message, String icon ) {
        log( new LogMessage( level, message, icon ) );
    }


    default void log( LogLevel level, LocalizeableObject message, String[] icons ) {
        log( new LogMessage( level, message, icons ) );
    }


    default void log( LogLevel level, LocalizeableObject message, String[] icons, Throwable exception ) {
        log( new LogMessage( level, message, exception, icons ) );
    }


    /**
     * The message is taken from the exception.
     */
    default void log( LogLevel level, Throwable exception ) {
        log( new LogMessage( level, exception ) );
    }


    /**
     * Logs the message as information.
     */
    default void log( LocalizeableObject message ) {
        log( LogLevel.INFO, message );
    }


    default void info( LocalizeableObject message ) {
        log( LogLevel.INFO, message );
    }


    default void warn( LocalizeableObject message ) {
        log( LogLevel.WARNING, message );
    }


    default void warn( LocalizeableObject message, Throwable exception ) {
        log( LogLevel.WARNING, message, exception );
    }


    default void error( LocalizeableObject message ) {
        log( LogLevel.ERROR, message );
    }


    default void error( LocalizeableObject message, Throwable exception ) {
        log( LogLevel.ERROR, message, exception );
    }

}
