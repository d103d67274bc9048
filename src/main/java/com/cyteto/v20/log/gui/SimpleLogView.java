package com.cyteto.v20.log.gui;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.log.LogMessage;
import com.cyteto.v20.log.MemoryLog;

import java.awt.event.ActionEvent;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Shows the messages of a log as lines of text, one per message, in a box of a given number of
 * rows that scrolls when there are more messages.
 */
public class SimpleLogView extends View implements LogView, ExtendedActionListener {

    /**
     * Rows shown when no height is given.
     */
    private static final int DEFAULT_ROWS = 10;

    /**
     * Holds the messages of every appended log, in order.
     */
    private final MemoryLog log;
    private boolean closeButton;
    private final int rows;


    public SimpleLogView( Application application, MemoryLog log, boolean closeButton ) {
        this( application, log, closeButton, DEFAULT_ROWS );
    }


    /**
     * @param rows the height of the message box in rows of text
     */
    public SimpleLogView( Application application, MemoryLog log, boolean closeButton, int rows ) {
        super( application );
        this.log = new MemoryLog( application, log.getName() );
        this.rows = rows;
        setCaption( log.getName() != null ? log.getName() : Loc.name( "Log" ) );
        setActionListener( this );
        append( log, closeButton );
    }


    @Override
    public void append( MemoryLog log, boolean closeButton ) {
        for ( LogMessage message : log ) {
            this.log.log( message );
        }
        this.closeButton |= closeButton;
        build();
    }


    @Override
    public void append( LogMessage message ) {
        log.log( message );
        build();
    }


    private void build() {
        clear();
        Geometry g = new Geometry();
        StringBuilder html = new StringBuilder();
        html.append( "<div style=\"overflow:auto; max-height:" ).append( rows * 1.5 ).append( "em\">" );
        for ( LogMessage message : log ) {
            html.append( StringEscapeUtils.escapeHtml4( message.toString( application ) ) ).append( "<br>" );
        }
        html.append( "</div>" );
        addHtml( g, html.toString(), (String) null );
        if ( closeButton ) {
            g = g.newLine();
            addButton( g, Loc.system( "Close" ), null, null, "actionEvent:Close", null );
        }
    }


    @Override
    public void actionPerformed( ActionEvent actionEvent ) throws Exception {
        if ( J.equal( "Close", actionEvent.getActionCommand() ) ) {
            close();
        }
    }

}
