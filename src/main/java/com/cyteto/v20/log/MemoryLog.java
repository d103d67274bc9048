package com.cyteto.v20.log;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.LocalTime;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.document.format.ValueBasedFormats;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.log.base.AbstractLog;
import com.cyteto.v20.log.util.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * A log that keeps its messages in memory, in the order they were logged, so they can be shown
 * to the user afterwards.
 */
public class MemoryLog extends AbstractLog implements Iterable<LogMessage> {

    private static final long serialVersionUID = 1L;

    private final List<LogMessage> messages = new ArrayList<>();

    /**
     * Colours of the tag column when the log is shown as a report; null for none.
     */
    private ValueBasedFormats tagColors;


    /**
     * A log without name that stamps messages with the system clock.
     */
    public MemoryLog() {
        this( (LocalTime) null );
    }


    public MemoryLog( Application application ) {
        this( application, null );
    }


    public MemoryLog( LocalTime localTime ) {
        this( localTime, null );
    }


    private MemoryLog( LocalTime localTime, LocalizeableObject name ) {
        super( localTime, name );
    }


    /**
     * A log that stamps messages with the clock of the application.
     */
    public MemoryLog( Application application, LocalizeableObject name ) {
        this( application == null ? null : application.getLocalTime(), name );
    }


    /**
     * Stamps a message without a time, then keeps it.
     */
    @Override
    public void log( LogMessage message ) {
        if ( message.getTime() == null ) {
            if ( localTime != null ) {
                message.setTime( localTime.now().getTime() );
            } else {
                message.setTime( new Date() );
            }
        }
        synchronized ( messages ) {
            messages.add( message );
        }
    }


    @Override
    public Iterator<LogMessage> getMessages() {
        return copy().iterator();
    }


    @Override
    public Iterator<LogMessage> getMessages( byte requiredSeverity ) {
        return getMessages( LogUtils.newLevel( requiredSeverity ) );
    }


    @Override
    public Iterator<LogMessage> getMessages( LogLevel requiredLogLevel ) {
        if ( requiredLogLevel == null ) {
            return getMessages();
        }
        return filter( requiredLogLevel ).messages.iterator();
    }


    /**
     * Iterates over a copy, so messages may be logged while iterating.
     */
    @Override
    public Iterator<LogMessage> iterator() {
        return getMessages();
    }


    public int size() {
        synchronized ( messages ) {
            return messages.size();
        }
    }


    public boolean isEmpty() {
        return size() == 0;
    }


    public LogMessage get( int index ) {
        synchronized ( messages ) {
            return messages.get( index );
        }
    }


    /**
     * True if a message has the level ERROR.
     */
    public boolean hasErrors() {
        for ( LogMessage message : copy() ) {
            if ( message.getLevel() == LogLevel.ERROR ) {
                return true;
            }
        }
        return false;
    }


    /**
     * A new log of the same name and clock with the messages of the given levels; the messages
     * themselves are shared, and the tag colours are taken over.
     */
    public MemoryLog filter( LogLevel... levels ) {
        MemoryLog ret = new MemoryLog( localTime, getName() );
        ret.tagColors = tagColors;
        List<LogLevel> wanted = Arrays.asList( levels );
        for ( LogMessage message : copy() ) {
            if ( wanted.contains( message.getLevel() ) ) {
                ret.messages.add( message );
            }
        }
        return ret;
    }


    public ValueBasedFormats getTagColors() {
        return tagColors;
    }


    public void setTagColors( ValueBasedFormats tagColors ) {
        this.tagColors = tagColors;
    }


    /**
     * The name, if any, on a line of its own, then the messages.
     */
    public String toString( Translator translator ) {
        if ( getName() != null ) {
            return getName().toString( translator ) + '\n' + getInfo( translator );
        }
        return getInfo( translator );
    }


    /**
     * One line per message, translated with the given translator (untranslated for null).
     */
    public String getInfo( Translator translator ) {
        StringBuilder s = new StringBuilder();
        for ( LogMessage message : copy() ) {
            s.append( message.toString( translator ) ).append( '\n' );
        }
        return s.toString();
    }


    /**
     * The messages as HTML, one line each, escaped. Output stops once it reaches maxLength
     * characters; a cut is marked with "...".
     */
    public StringBuilder toHtml( Translator translator, int maxLength ) {
        StringBuilder html = new StringBuilder();
        for ( LogMessage message : copy() ) {
            if ( html.length() >= maxLength ) {
                html.append( "..." );
                break;
            }
            html.append( StringEscapeUtils.escapeHtml4( message.toString( translator ) ) ).append( "<br>" );
        }
        return html;
    }


    private List<LogMessage> copy() {
        synchronized ( messages ) {
            return new ArrayList<>( messages );
        }
    }

}
