package com.cyteto.v20.log;

import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.Translator;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * One message of a log: its level, its text, an optional exception and icons, and the time it was
 * logged. A message without a time gets one from the log it is logged to.
 */
public class LogMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private final LogLevel level;
    private final LocalizeableObject message;
    private final Throwable exception;
    private final String[] icons;
    private Date time;
    /**
     * Free text naming what the message is about, such as a row number of an import.
     */
    private String entity;
    /**
     * The kind of the message, to query or colour messages later.
     */
    private String tag;
    private DocumentLink link1;
    private DocumentLink link2;
    private List<LocalizeableObject> values;


    public LogMessage( LogLevel level, LocalizeableObject message ) {
        this( level, message, null, null, (String[]) null );
    }


    public LogMessage( LogLevel level, LocalizeableObject message, String icon ) {
        this( level, message, null, null, icons( icon ) );
    }


    public LogMessage( LogLevel level, LocalizeableObject message, String[] icons ) {
        this( level, message, null, null, icons );
    }


    public LogMessage( LogLevel level, LocalizeableObject message, Throwable exception ) {
        this( level, message, exception, null, (String[]) null );
    }


    public LogMessage( LogLevel level, LocalizeableObject message, Throwable exception, String[] icons ) {
        this( level, message, exception, null, icons );
    }


    public LogMessage( LogLevel level, LocalizeableObject message, Throwable exception, String icon ) {
        this( level, message, exception, null, icons( icon ) );
    }


    public LogMessage( LogLevel level, LocalizeableObject message, Date time ) {
        this( level, message, null, time, (String[]) null );
    }


    public LogMessage( LogLevel level, LocalizeableObject message, Date time, String[] icons ) {
        this( level, message, null, time, icons );
    }


    public LogMessage( LogLevel level, LocalizeableObject message, Date time, String icon ) {
        this( level, message, null, time, icons( icon ) );
    }


    /**
     * The text is the exception's own: the localizable message of a BsmException, otherwise the
     * exception's string form.
     */
    public LogMessage( LogLevel level, Throwable exception ) {
        this( level, messageOf( exception ), exception, null, (String[]) null );
    }


    private LogMessage( LogLevel level, LocalizeableObject message, Throwable exception, Date time, String[] icons ) {
        this.level = level;
        this.message = message;
        this.exception = exception;
        this.time = time;
        this.icons = icons;
    }


    private static String[] icons( String icon ) {
        return icon == null ? null : new String[] { icon };
    }


    private static LocalizeableObject messageOf( Throwable exception ) {
        if ( exception instanceof BsmException && ( (BsmException) exception ).getMessageObject() != null ) {
            return ( (BsmException) exception ).getMessageObject();
        }
        return Loc.untranslated( String.valueOf( exception ) );
    }


    public LogLevel getLevel() {
        return level;
    }


    public LocalizeableObject getMessage() {
        return message;
    }


    public Throwable getException() {
        return exception;
    }


    /**
     * The icons, or null for none.
     */
    public String[] getIcons() {
        return icons;
    }


    /**
     * The time the message was logged, or null while it has not been logged yet.
     */
    public Date getTime() {
        return time;
    }


    public void setTime( Date time ) {
        this.time = time;
    }


    public String getEntity() {
        return entity;
    }


    public void setEntity( String entity ) {
        this.entity = entity;
    }


    public String getTag() {
        return tag;
    }


    public void setTag( String tag ) {
        this.tag = tag;
    }


    /**
     * The first document the message refers to, or null.
     */
    public DocumentLink getLink1() {
        return link1;
    }


    public void setLink1( DocumentLink link1 ) {
        this.link1 = link1;
    }


    /**
     * The second document the message refers to, or null.
     */
    public DocumentLink getLink2() {
        return link2;
    }


    public void setLink2( DocumentLink link2 ) {
        this.link2 = link2;
    }


    /**
     * Extra values of the message, or null.
     */
    public List<LocalizeableObject> getValues() {
        return values;
    }


    public void setValues( List<LocalizeableObject> values ) {
        this.values = values;
    }


    /**
     * The level and the text, translated with the given translator (untranslated for null), and
     * the exception when there is one.
     */
    public String toString( Translator translator ) {
        StringBuilder s = new StringBuilder();
        if ( level != null ) {
            s.append( level.getName() ).append( ": " );
        }
        if ( message != null ) {
            s.append( message.toString( translator ) );
        }
        if ( exception != null ) {
            s.append( " (" ).append( exception ).append( ")" );
        }
        return s.toString();
    }

}
