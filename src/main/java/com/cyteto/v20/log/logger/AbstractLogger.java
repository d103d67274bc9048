/*
 * Gives Logger implementations level filtering on top of one abstract log(String, Throwable). Each
 * level-specific method checks isLogLevelEnabled with the matching log4j Priority and then
 * delegates to log, so subclasses supply only the output. The threshold lives in one field,
 * changed through setLevel, and starts at ALL so everything passes.
 */
package com.cyteto.v20.log.logger;

import com.cyteto.v20.log.Logger;
import com.cyteto.v20.log.util.LogUtils;

import org.apache.log4j.Priority;
import org.apache.logging.log4j.Level;

public abstract class AbstractLogger implements Logger {

    
    /**
     * Threshold compared against the level of each call; ALL enables every level.
     */
    private Level level = Level.ALL;

    
    @Override
    public void error ( String message, Throwable ex ) {
        if ( isLogLevelEnabled( Priority.ERROR ) ) {
            log( message, ex );
        }
    }

    
    @Override
    public void warn ( String message, Throwable ex ) {
        if ( isLogLevelEnabled( Priority.WARN ) ) {
            log( message, ex );
        }
    }
    
    
    @Override
    public void error ( String message ) {
        if ( isLogLevelEnabled( Priority.ERROR ) ) {
            log( message );
        }
    }

    
    @Override
    public void warn ( String message ) {
        if ( isLogLevelEnabled( Priority.WARN ) ) {
            log( message );
        }
    }

    
    @Override
    public void fatal ( String message ) {
        if ( isLogLevelEnabled( Priority.FATAL ) ) {
            log( message );
        }
    }

    
    @Override
    public void fatal ( String message, Throwable ex ) {
        if ( isLogLevelEnabled( Priority.FATAL ) ) {
            log( message, ex );
        }
    }

    
    @Override
    public void debug ( String message ) {
        if ( isLogLevelEnabled( Priority.DEBUG ) ) {
            log( message );
        }
    }
    
    
    @Override
    public void debug ( String message, Throwable ex ) {
        if ( isLogLevelEnabled( Priority.DEBUG ) ) {
            log( message, ex );
        }
    }

    
    @Override
    public void info ( String message, Throwable ex ) {
        if ( isLogLevelEnabled( Priority.INFO ) ) {
            log( message, ex );
        }
    }
    
    
    @Override
    public void log ( String message ) {
        // Unlike the level methods, log(String) and log(Throwable) do not check the threshold.
        log( message, null );
    }


    @Override
    abstract public void log ( String message, Throwable ex );
    
    
    @Override
    public void setLevel ( String category, Level level ) {
        // The interface's default handling runs first; the threshold is then replaced whatever
        // category is given.
        Logger.super.setLevel( category, level );
        this.level = level;
    }


    @Override
    public void log ( Throwable ex ) {
        log( null, ex );
    }


    @Override
    public void fatal ( Throwable ex ) {
        if ( isLogLevelEnabled( Priority.FATAL ) ) {
            log( ex );
        }
    }


    @Override
    public void info ( String message ) {
        if ( isLogLevelEnabled( Priority.INFO ) ) {
            log( message );
        }
    }


    @Override
    public void log ( Priority priority, String message, Throwable ex ) {
        // Filters an arbitrary log4j Priority the same way as the named methods.
        if ( isLogLevelEnabled( priority )) {
            log ( message, ex );
        }
    }


    @Override
    public boolean isDebugEnabled () {
        return isLogLevelEnabled( Priority.DEBUG );
    }


    @Override
    public boolean isLogLevelEnabled ( Priority priority ) {
        // The log4j Priority is mapped to a log4j2 Level. Log4j2 levels are ordered by int value,
        // lower meaning more severe, so a call passes when the threshold's value is at least its
        // own. With the threshold at WARN (300), ERROR (200) passes and DEBUG (500) is dropped.
        Level level = LogUtils.log4jToLog4j2( priority );
        return this.level.compareTo( level ) >= 0;
    }   
    
}
