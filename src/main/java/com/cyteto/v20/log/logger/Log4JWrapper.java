package com.cyteto.v20.log.logger;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * Logger that writes to a log4j category, so the log4j configuration decides which levels are
 * written and where to.
 */
public class Log4JWrapper extends AbstractLogger {

    private final Logger logger;


    public Log4JWrapper ( String category ) {
        this.logger = Logger.getLogger( category );
    }


    /**
     * Written at INFO, the level of a message without a level of its own.
     */
    @Override
    public void log ( String message, Throwable ex ) {
        logger.log( Priority.INFO, message, ex );
    }


    @Override
    public void log ( Priority priority, String message, Throwable ex ) {
        if ( isLogLevelEnabled( priority ) ) {
            logger.log( priority, message, ex );
        }
    }


    @Override
    public void fatal ( String message ) {
        log( Priority.FATAL, message, null );
    }


    @Override
    public void fatal ( String message, Throwable ex ) {
        log( Priority.FATAL, message, ex );
    }


    @Override
    public void fatal ( Throwable ex ) {
        log( Priority.FATAL, null, ex );
    }


    @Override
    public void error ( String message ) {
        log( Priority.ERROR, message, null );
    }


    @Override
    public void error ( String message, Throwable ex ) {
        log( Priority.ERROR, message, ex );
    }


    @Override
    public void warn ( String message ) {
        log( Priority.WARN, message, null );
    }


    @Override
    public void warn ( String message, Throwable ex ) {
        log( Priority.WARN, message, ex );
    }


    @Override
    public void info ( String message ) {
        log( Priority.INFO, message, null );
    }


    @Override
    public void info ( String message, Throwable ex ) {
        log( Priority.INFO, message, ex );
    }


    @Override
    public void debug ( String message ) {
        log( Priority.DEBUG, message, null );
    }


    @Override
    public void debug ( String message, Throwable ex ) {
        log( Priority.DEBUG, message, ex );
    }


    /**
     * Both the level set on this logger and the level of the log4j category must let the
     * priority pass.
     */
    @Override
    public boolean isLogLevelEnabled ( Priority priority ) {
        return super.isLogLevelEnabled( priority ) && logger.isEnabledFor( priority );
    }

}
