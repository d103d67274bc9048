/*
 * Turns a memory log into a simple report and shows it through the application. showLog declares
 * the columns and colours the Level column by level and the Tag column by the log's tag colours.
 * It then adds one row per message and renders the report in the configured output format. Which
 * optional columns exist is read from the config both when columns are declared and when each row
 * is filled.
 */
package com.cyteto.v20.log.gui;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.format.ValueBasedFormat;
import com.cyteto.v20.document.format.ValueBasedFormatImpl;
import com.cyteto.v20.document.format.ValueBasedFormatsImpl;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.log.LogMessage;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.report.selection.ReportResult;
import com.cyteto.v20.report.simple.SimpleReport;
import com.cyteto.v20.util.exception.ExceptionUtils;

import java.awt.Color;

/**
 * Renders a memory log in simple report.
 * 
 *
 */
public class ReportLogView {

    
    private Application application;
    private ReportLogViewConfig config;
    
    
    public ReportLogView ( Application application, ReportLogViewConfig config ) {
       
        this.application = application;
        this.config = config;
    }
    
    
    /**
     * Show a log in a view.
     * 
     * @param log
     */
    public void showLog ( MemoryLog log ) {

        // A log without a name gives the report an empty title.
        SimpleReport report = new SimpleReport( safe( log.getName() ), application );
        report.addColumn( "Time", (byte) 5 );
        report.addColumn( "Level", (byte) 0 );
        if ( config.getShowEntityColumn() ) {
            report.addColumn( "Entity", (byte) 0 );
        }
        if ( config.getShowTagColumn() ) {
            report.addColumn( "Tag", (byte) 0 );
        }
        report.addColumn( "Message", (byte) 0 );
        if ( config.getShowExceptionColumn() ) {
            report.addColumn( "Exception", (byte) 0 );
        }
        if ( config.getShowStackTraceColumn() ) {
            report.addColumn( "Trace", (byte) 0 );
        }
        
        // Each format matches a cell whose text equals the localized level name; createFormat and
        // safe(LogLevel) render a level the same way, so the strings line up. Levels other than
        // these four get no colour.
        ValueBasedFormatsImpl severityColors = new ValueBasedFormatsImpl();
        severityColors.add( createFormat( LogLevel.DEBUG, Color.BLUE ) );
        severityColors.add( createFormat( LogLevel.INFO, Color.GREEN ) );
        severityColors.add( createFormat( LogLevel.WARNING, Color.YELLOW ) );
        severityColors.add( createFormat( LogLevel.ERROR, Color.RED ) );
        report.getReportDefinition().get( "Level" ).setValueBasedFormats( severityColors );
        
        if ( log.getTagColors() != null ) {
            report.getReportDefinition().get( "Tag" ).setValueBasedFormats( log.getTagColors() );
        }
        
        // Each row's values are added in the same column order, behind the same config flags as
        // the column setup, and finishRow closes the row before the next message.
        for ( LogMessage message : log ) {
            report.addValue( "Time", new Value( message.getTime() ) );
            report.addValue( "Level", new Value( safe( message.getLevel() ) ) );
            if ( config.getShowEntityColumn() ) {
                report.addValue( "Entity", new Value( message.getEntity() ) );
            }
            if ( this.config.getShowTagColumn() ) {
                report.addValue( "Tag", new Value( message.getTag() ) );
            }
            // The safe helpers turn null parts into empty strings, so every cell gets a value.
            report.addValue( "Message", new Value( safe( message.getMessage() ) ) );
            if ( this.config.getShowExceptionColumn() ) {
                report.addValue( "Exception", new Value( safeException( message.getException() ) ) );
            }
            if ( this.config.getShowStackTraceColumn() ) {
                report.addValue( "Trace", new Value( safeTrace( message.getException() ) ) );
            }
            report.finishRow();
        }
        // Failures while building or showing the report are handed to the application as an error
        // rather than thrown to the caller.
        try {
            ReportResult result = report.createReport( application, config.getFormat() );
            application.show( result.getView() );
        } catch ( Exception ex ) {
            application.show( ex );
        }
        
    }
    
    
    /**
     * Create a log message format.
     * 
     * @param severity
     * @param color
     * @return
     */
    private ValueBasedFormat createFormat( LogLevel severity, Color color ) {
        
        // The background colour applies only when the cell value equals the localized level name.
        ValueBasedFormatImpl ret = new ValueBasedFormatImpl();
        ret.setBackgroundColor( color );
        ret.setComparator( Comparator.Type.Equal );
        ret.setValue( severity.toLocalizedString().toString( application ) );
        return ret;
    }

    
    private String safe( LogLevel value ) {
        return value == null ? "" : value.toLocalizedString().toString( application );
    }
    
    
    private String safe( LocalizeableObject value ) {
        return value == null ? "" : value.toString( application );
    }
    
    
    /**
     * Full stack trace text for the Trace column, empty when the message has no exception.
     */
    private String safeTrace( Throwable value ) {
        return value == null ? "" : ExceptionUtils.getStackTrace( value );
    }
    
    
    private String safeException( Throwable ex ) {
        // Throwable.toString gives the class name plus the message, a short form for the Exception
        // column.
        return ex == null ? "" : ex.toString();
    }
}
