/*
 * Builds an HTML table of a MemoryLog's messages once, in the constructor, and places it in the
 * view, with an optional close button below. Column headers are written by header and each
 * message's values by cell, under the same config checks and in the same order, so header and row
 * columns line up. Every text is HTML-escaped before it goes into the table. actionPerformed
 * closes the view when the action command is "Close".
 */
package com.cyteto.v20.log.gui;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.log.LogMessage;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.util.exception.ExceptionUtils;

import java.awt.event.ActionEvent;
import java.text.DateFormat;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Shows a log in a view of its own, as a table with one row per message and a column for the
 * time, the level, the message and, as configured, the entity, the tag, the exception and the
 * stack trace.
 */
public class ExtendedLogView extends View implements ExtendedActionListener {


    /**
     * @param config the columns to show; null shows entity, tag and exception, but no stack trace
     */
    public ExtendedLogView( Application application, MemoryLog log, boolean closeButton, ReportLogViewConfig config ) {
        super( application );
        if ( config == null ) {
            config = new ReportLogViewConfig();
            config.setShowEntityColumn( true );
            config.setShowTagColumn( true );
            config.setShowExceptionColumn( true );
        }
        // A log without a name is captioned with the localized name "Log".
        setCaption( log.getName() != null ? log.getName() : Loc.name( "Log" ) );
        setActionListener( this );

        // Dates use the short style and times the medium style, following the application's
        // locale.
        DateFormat timeFormat = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.MEDIUM, application.getLocale() );
        StringBuilder html = new StringBuilder( "<table><tr>" );
        // The headers here and the cells in the loop below must keep the same conditions and
        // order; adding a column in only one place shifts every later column under the wrong
        // header.
        header( html, "Time" );
        header( html, "Level" );
        if ( config.getShowEntityColumn() ) header( html, "Entity" );
        if ( config.getShowTagColumn() ) header( html, "Tag" );
        header( html, "Message" );
        if ( config.getShowExceptionColumn() ) header( html, "Exception" );
        if ( config.getShowStackTraceColumn() ) header( html, "Trace" );
        html.append( "</tr>" );

        // Iterating a MemoryLog walks a copy of its messages, so messages logged meanwhile are not
        // shown and cannot disturb the loop.
        for ( LogMessage message : log ) {
            html.append( "<tr>" );
            // A missing time, level or message gives an empty cell rather than failing.
            cell( html, message.getTime() == null ? null : timeFormat.format( message.getTime() ) );
            cell( html, message.getLevel() == null ? null : message.getLevel().toLocalizedString().toString( application ) );
            if ( config.getShowEntityColumn() ) cell( html, message.getEntity() );
            if ( config.getShowTagColumn() ) cell( html, message.getTag() );
            cell( html, message.getMessage() == null ? null : message.getMessage().toString( application ) );
            if ( config.getShowExceptionColumn() ) {
                cell( html, message.getException() == null ? null : message.getException().toString() );
            }
            if ( config.getShowStackTraceColumn() ) {
                cell( html, message.getException() == null ? null : ExceptionUtils.getStackTrace( message.getException() ) );
            }
            html.append( "</tr>" );
        }
        html.append( "</table>" );

        Geometry g = new Geometry();
        addHtml( g, html.toString(), (String) null );
        if ( closeButton ) {
            g = g.newLine();
            addButton( g, Loc.system( "Close" ), null, null, "actionEvent:Close", null );
        }
    }


    private void header( StringBuilder html, String name ) {
        // Header names are localized through Loc.name with the application before they are
        // escaped.
        html.append( "<th>" ).append( StringEscapeUtils.escapeHtml4( Loc.name( name ).toString( application ) ) ).append( "</th>" );
    }


    private void cell( StringBuilder html, String text ) {
        html.append( "<td>" );
        if ( text != null ) {
            // Escaping comes first so the inserted br tags stay markup; multi-line texts such as
            // stack traces keep their line breaks this way.
            html.append( StringEscapeUtils.escapeHtml4( text ).replace( "\n", "<br>" ) );
        }
        html.append( "</td>" );
    }


    @Override
    public void actionPerformed( ActionEvent actionEvent ) throws Exception {
        if ( J.equal( "Close", actionEvent.getActionCommand() ) ) {
            close();
        }
    }

}
