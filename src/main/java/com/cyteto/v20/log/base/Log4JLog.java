/*
 * Adapts the log interface to a Logger. Each message gets a time if it has none and is rendered to
 * text with the translator. It is then passed to the logger with a priority and its exception. The
 * priority is the fixed one given to the category constructor, or else it is derived from the
 * message level. Nothing is kept, so every getMessages overload returns an empty iterator.
 */
package com.cyteto.v20.log.base;

import com.cyteto.v20.BSM;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.LocalTime;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.log.LogMessage;
import com.cyteto.v20.log.Logger;
import com.cyteto.v20.log.util.LogUtils;

import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

import org.apache.log4j.Priority;

public class Log4JLog extends AbstractLog implements ApplicationComponent {

	private Logger logger;
	private Translator translator;
    /**
     * Null unless the category constructor set it; while null, each message's own level decides
     * the priority.
     */
    private Priority fixedPriority;
	
	public Log4JLog( LocalTime localTime, Translator translator ) {
		super( localTime, null );
		this.logger = BsmLogger.getLogger();
		this.translator = translator;
	}

	
	public Log4JLog( 
        LocalTime localTime,
        Logger logger,
        Translator translator ) {
		
		super( localTime, null );
		this.logger = logger;
		this.translator = translator;
	}

	
    public Log4JLog( 
        LocalTime localTime,
        String category, 
        Priority fixedPriority,
        Translator translator ) {
        
        super( localTime, null );
        // The logger is looked up by category name rather than taken from the application's
        // default logger.
        this.logger  = BSM.getLogger( category );
        this.translator = translator;
        this.fixedPriority = fixedPriority;
    }


    @Override
	public void log( LogMessage message ) {
		
		if ( message.getTime() == null ) {
			
		    if ( localTime != null ) {
		        message.setTime( localTime.now().getTime() );
		    } else {
		        message.setTime( new Date() );
		    }
		}
		
		// The message is turned into plain text here, so the logger receives only a string and the
		// exception.
		String text = message.getMessage().toString( translator );
        Priority priority = fixedPriority;
        if ( priority == null ) {
            priority = LogUtils.log4jPriority( message.getLevel() );
        }
        
        logger.log( priority, text, message.getException() );
	}


	@Override
	public Iterator<LogMessage> getMessages() {
		
		// Messages go straight to the logger and are not stored, so there is nothing to return.
		return Collections.EMPTY_LIST.iterator();
	}

	
    @Override
    public Iterator<LogMessage> getMessages( byte requiredSeverity ) {
        
        return Collections.EMPTY_LIST.iterator();
    }

    
    @Override
    public Iterator<LogMessage> getMessages( LogLevel requiredLogLevel ) {
        
        return Collections.EMPTY_LIST.iterator();
    }

}
