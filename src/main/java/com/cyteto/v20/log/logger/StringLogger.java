/*
 * Writes log output as text to a PrintWriter, by default a PrintStringWriter, and toString returns
 * the writer's own toString. Level filtering is inherited from AbstractLogger, so this class only
 * formats each entry.
 */
package com.cyteto.v20.log.logger;

import com.cyteto.bsmcommons.io.PrintStringWriter;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.exception.ExceptionUtils;

import java.io.PrintWriter;

/**
 * Logger that writes a StringWriter.
 */
public class StringLogger extends AbstractLogger {

    private PrintWriter writer;
    private boolean showTime = true;
    
    
    public StringLogger ( PrintWriter writer, boolean showTime ) {
        this.writer = writer;
        this.showTime = showTime;
    }
    
    
    public StringLogger () {
        // showTime keeps its default of true.
        this.writer = new PrintStringWriter();
    }
    
    
    @Override
    public void log( String message, Throwable ex ) {
        // With a null message and an exception, the time prefix is followed directly by the stack
        // trace on the same line.
        if ( showTime ) {
            writer.print( new DateTime().getTimeString() );
            writer.print( " " );
        }
        if ( message != null ) {
            writer.println( message );
        }
        if ( ex != null ) {
            writer.println( ExceptionUtils.getFullStackTrace( ex ) );
        }
    }


    @Override
    public String toString () {
        return writer.toString();
    }


    public boolean isShowTime () {
        return showTime;
    }
    

    public void setShowTime ( boolean showTime ) {
        this.showTime = showTime;
    }


    public PrintWriter getWriter () {
        return writer;
    }
}
