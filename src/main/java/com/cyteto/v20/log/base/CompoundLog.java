/*
 * Fans each logged message out to a list of child logs and merges their stored messages back for
 * reading. log fills in a missing time once, before forwarding, so every child sees the same
 * message object with the same time. getMessages reads each child's full iterator and filters the
 * collected messages itself, keeping child order.
 */
package com.cyteto.v20.log.base;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.LocalTime;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.log.Log;
import com.cyteto.v20.log.LogMessage;
import com.cyteto.v20.log.util.LogUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * A log that forwards all messages to two or more logs.
 *
 */
public class CompoundLog extends AbstractLog {

    /**
     * Child logs in insertion order; that order decides both the forwarding order and the order of
     * merged messages.
     */
    private List<Log> logs = new ArrayList<>();


    /**
     * Create a compound log from given logs.
     * 
     * @param name The name of this log. If null, it will have no name.
     * @param log1
     * @param log2
     */
    public CompoundLog (
        LocalTime localTime,
        LocalizeableObject name,
        Log log1,
        Log log2 ) {
        
        super( localTime, name );
        add( log1 );
        add( log2 );
    }

    
    public CompoundLog (
        Application application,
        Log log1,
        Log log2 ) {
        
        // A null name gives the log no name; the time source comes from the application.
        this( application.getLocalTime(), null, log1, log2 );
    }


    public void add ( Log log ) {
        // There is no null or duplicate check, so a log added twice receives each message twice
        // and contributes its messages twice.
        logs.add( log );
    }


    public List<Log> getLogs() {
        // Returns the live list, so changes made through it change where messages are forwarded.
        return this.logs;
    }


    @Override
    public void log( LogMessage message ) {
        
        // Only an unset time is filled, so a time already on the message is kept; without a local
        // time source the system clock is used.
        if ( message.getTime() == null ) {
            
            if ( localTime != null ) {
                message.setTime( localTime.now().getTime() );
            } else {
                message.setTime( new Date() );
            }
        }
        
        for ( Log log : logs ) {
            log.log( message );
        }
    }


    @Override
    public Iterator<LogMessage> getMessages() {
        
        // A null level switches off filtering in the overload below.
        return getMessages( (LogLevel) null );
    }

    
    @Override
    public Iterator<LogMessage> getMessages( byte requiredSeverity ) {
        
        LogLevel logLevel = LogUtils.newLevel( requiredSeverity );
        return getMessages( logLevel );
    }

    
    @Override
    public Iterator<LogMessage> getMessages( LogLevel requiredLogLevel ) {

        List<LogMessage> ret = new ArrayList<>();
        for ( Log log : logs ) {
            
            Iterator<LogMessage> it = log.getMessages();
            while ( it.hasNext() ) {
                
                LogMessage message = it.next();
                // This is equality, not a threshold: asking for a level returns only messages of
                // exactly that level.
                if ( requiredLogLevel == null || message.getLevel() == requiredLogLevel ) {
                    ret.add( message );
                }
            }
        }
        
        return ret.iterator();
    }

}
