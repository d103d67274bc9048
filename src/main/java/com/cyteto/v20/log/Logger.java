package com.cyteto.v20.log;

import com.cyteto.v20.log.util.LogUtils;

import org.apache.log4j.Priority;
import org.apache.logging.log4j.Level;

/**
 * A logger writes text messages of the system, such as errors with their stack traces, to a log
 * output. Each level method writes only while that level is enabled.
 */
public interface Logger {

    void fatal( String message );

    void fatal( String message, Throwable ex );

    void fatal( Throwable ex );

    void error( String message );

    void error( String message, Throwable ex );

    void warn( String message );

    void warn( String message, Throwable ex );

    void info( String message );

    void info( String message, Throwable ex );

    void debug( String message );

    void debug( String message, Throwable ex );

    /**
     * Writes the message whatever level is enabled.
     */
    void log( String message );

    /**
     * Writes the message and the stack trace whatever level is enabled.
     */
    void log( String message, Throwable ex );

    /**
     * Writes the stack trace whatever level is enabled.
     */
    void log( Throwable ex );

    /**
     * Writes the message and the stack trace if the priority is enabled.
     */
    void log( Priority priority, String message, Throwable ex );

    boolean isDebugEnabled();

    boolean isLogLevelEnabled( Priority priority );

    /**
     * Sets the level of the log4j category, so the log output of that category changes too.
     */
    default void setLevel( String category, Level level ) {
        LogUtils.setLog4j2Level( category, level );
    }

}
