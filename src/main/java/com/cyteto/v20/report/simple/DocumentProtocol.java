/*
 * Records per-document messages and field changes, grouped by an id, and renders them as a
 * seven-column report whose Type column is colored by log level. Every log call resolves the id
 * through getId, finds or creates the DocumentProtocolEntry for it, appends a DocumentProtocolLine
 * and increments the per-level counter inherited from SimpleProtocol. Nested protocols added
 * through addProtocol are treated as DocumentProtocols by the counting, message and report
 * methods, which add their results after this protocol's own. Calling setFirstRow and nextRow
 * switches ids from the caller's value to a computed row number.
 */
package com.cyteto.v20.report.simple;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.document.format.ValueBasedFormat;
import com.cyteto.v20.document.format.ValueBasedFormatImpl;
import com.cyteto.v20.document.format.ValueBasedFormatsImpl;

import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Report with these columns:
 * - ID
 * - Type
 * - Action
 * - Message
 * - Field
 * - Old Value
 * - New Value
 *
 */
public class DocumentProtocol extends SimpleProtocol
{


    /**
     * firstRow and rowCount both start at -1, so row numbering stays off until setFirstRow and at
     * least one nextRow call have been made.
     */
    private int firstRow = -1;
    private int rowCount = -1;
    /**
     * The insertion order of ids decides the order of rows in the report.
     */
    private Map<String, DocumentProtocolEntry> entries = new LinkedHashMap<>();
    
    
    public DocumentProtocol( String name, Application application )
    {
        super( name, application );
    }

    
    public void setFirstRow( int firstRow )
    {
        this.firstRow = firstRow;
    }
    
    public void nextRow()
    {
        rowCount++;
    }
    
    public String getId( String id )
    {
        // With firstRow 10 and one nextRow call (rowCount 0), the id becomes "11" and the caller's
        // id is ignored.
        if ( firstRow > -1 && rowCount > -1 )
        {
            return Integer.toString( firstRow + rowCount + 1 );
        }
        else
        {
            if ( id != null )
            {
                return id;
            }
            else
            {
                // Without row numbering, a null id maps to the empty-string key, so all such calls
                // share one entry.
                return "";
            }
        }
    }
    

    public void log( String id, LogLevel type, String message )
    {
        id = getId( id );
        DocumentProtocolEntry entry = entries.get( id );
        // The entry is created even when no line is added below, so an id can exist with no lines.
        if ( entry == null )
        {
            entry = new DocumentProtocolEntry( id );
            entries.put( id, entry );
        }
        if ( type != null )
        {
            DocumentProtocolLine line = new DocumentProtocolLine();
            line.setLogLevel( type );
            line.setAction( Action.NOTIFY );
            line.setMessage( message );
            entry.addLine( line );
            // levels is the counter shared with SimpleProtocol.log, so count() reports both kinds
            // of entry together.
            Integer count = levels.get( type );
            if ( count == null )
            {
                count = 0;
            }
            count++;
            levels.put( type, count );
        }
    }


    public void log( String id, LogLevel type, Action action, String message )
    {
        id = getId( id );
        DocumentProtocolEntry entry = entries.get( id );
        if ( entry == null )
        {
            entry = new DocumentProtocolEntry( id );
            entries.put( id, entry );
        }
        // A line is recorded only when both a level and an action are given; otherwise only the
        // entry itself is kept.
        if ( type != null && action != null )
        {
            DocumentProtocolLine line = new DocumentProtocolLine();
            line.setLogLevel( type );
            line.setAction( action );
            line.setMessage( message );
            entry.addLine( line );
            Integer count = levels.get( type );
            if ( count == null )
            {
                count = 0;
            }
            count++;
            levels.put( type, count );
        }
    }

    
    public void log( String id, String field, String oldValue, String newValue, String message )
    {
        id = getId( id );
        DocumentProtocolEntry entry = entries.get( id );
        if ( entry == null )
        {
            entry = new DocumentProtocolEntry( id );
            entries.put( id, entry );
        }
        DocumentProtocolLine line = new DocumentProtocolLine();
        // Field changes are always recorded at DEBUG with action SETVALUE, so they show in the
        // report only when the threshold compares no higher than DEBUG.
        line.setLogLevel( LogLevel.DEBUG );
        line.setAction( Action.SETVALUE );
        line.setMessage( message );
        line.setField( field );
        line.setOldValue( oldValue );
        line.setNewValue( newValue );
        entry.addLine( line );
        Integer count = levels.get( LogLevel.DEBUG );
        if ( count == null )
        {
            count = 0;
        }
        count++;
        levels.put( LogLevel.DEBUG, count );
    }


    /**
     * Counts lines with the given action across all entries, then adds each nested protocol's
     * count recursively; every nested protocol must be a DocumentProtocol or the cast fails.
     */
    public int getAction( Action action )
    {
        int count = 0;
        for ( DocumentProtocolEntry entry: entries.values() )
        {
            for ( DocumentProtocolLine line: entry.getLines() )
            {
                if ( line.getAction() == action )
                {
                    count++;
                }
            }
        }
        
        for ( SimpleProtocol subProtocol: subProtocols )
        {
            count += ( (DocumentProtocol) subProtocol ).getAction( action );
        }
        return count;
    }


    public List<String> getMessages( LogLevel logLevel )
    {
        List<String> messages = new ArrayList<>();

        // Plain messages are added regardless of level, while document lines must match the given
        // level exactly, unlike createLines, which keeps lines at or above the threshold.
        for ( SimpleProtocolEntry entry: simpleEntries )
        {
            messages.add( entry.getMessage() );
        }
        
        for ( Map.Entry<String,DocumentProtocolEntry> e: entries.entrySet() )
        {
            DocumentProtocolEntry entry = e.getValue();
            for ( DocumentProtocolLine line: entry.getLines() )
            {
                if ( line.getLogLevel().compareTo( logLevel ) == 0 )
                {
                    if ( line.getAction() == Action.SETVALUE )
                    {
                        // Field changes read like "SETVALUE: Status = closed" and other lines like
                        // "NOTIFY: text", using the enum constant name.
                        messages.add( line.getAction() + ": " + line.getField() + " = " + line.getNewValue() );
                    }
                    else
                    {
                        messages.add( line.getAction() + ": " + line.getMessage() );
                    }
                }
            }
        }
        
        for ( SimpleProtocol subProtocol: subProtocols )
        {
            messages.addAll( ( (DocumentProtocol) subProtocol ).getMessages( logLevel ) );
        }
        return messages;
    }
    
    
    @Override
    protected SimpleReport getSimpleReport()
    {
        SimpleReport report = new SimpleReport( name, application );

        report.addColumn( "column1", (byte) 0, "Id" );
        report.addColumn( "column2", (byte) 0, "Type" );
        report.addColumn( "column3", (byte) 0, "Action" );
        report.addColumn( "column4", (byte) 0, "Message" );
        report.addColumn( "column5", (byte) 0, "Field" );
        report.addColumn( "column6", (byte) 0, "OldValue" );
        report.addColumn( "column7", (byte) 0, "NewValue" );

        // Each format colors the Type cell when its text equals a log level name, which is the
        // value createLines writes into column2.
        ValueBasedFormatsImpl colors = new ValueBasedFormatsImpl();
        colors.add( createFormat( LogLevel.DEBUG.getName(), new Color( 7512015 ) ) );
        colors.add( createFormat( LogLevel.INFO.getName(), new Color( 9101876 ) ) );
        colors.add( createFormat( LogLevel.WARNING.getName(), new Color( 15656015 ) ) );
        colors.add( createFormat( LogLevel.ERROR.getName(), new Color( 15673641 ) ) );
        report.getReportDefinition().get( "column2" ).setValueBasedFormats( colors );

        createLines( report );

        for ( SimpleProtocol subProtocol: subProtocols )
        {
            // Each nested protocol gets a heading row with its name in the Type column, followed
            // by its own lines, filtered by its own logLevel field.
            report.addValue( "column2", subProtocol.name );
            report.finishRow();
            ( (DocumentProtocol) subProtocol ).createLines( report );
        }
        
        return report;
    }
    
    
    private ValueBasedFormat createFormat( String name, Color color )
    {
        ValueBasedFormat format = new ValueBasedFormatImpl();
        format.setBackgroundColor( color );
        format.setComparator( Comparator.Type.Equal );
        format.setValue( name );
        return format;
    }
    
    private void createLines( SimpleReport report )
    {
        for ( SimpleProtocolEntry entry: simpleEntries )
        {
            // Plain messages put their timestamp into the Type column and their text into Message,
            // and they are not filtered by level.
            report.addValue( "column2", entry.getDate().getDateTimeString() );
            report.addValue( "column4", entry.getMessage() );
            report.finishRow();
        }

        for ( Map.Entry<String,DocumentProtocolEntry> e: entries.entrySet() )
        {
            DocumentProtocolEntry entry = e.getValue();
            for ( DocumentProtocolLine line: entry.getLines() )
            {
                // Only lines whose level compares at or above this protocol's logLevel (INFO
                // unless changed) are written.
                if ( line.getLogLevel().compareTo( logLevel ) >= 0 )
                {
                    report.addValue( "column1", entry.getId() );
                    report.addValue( "column2", line.getLogLevel().getName() );
                    report.addValue( "column3", line.getAction() );
                    report.addValue( "column4", line.getMessage() );
                    report.addValue( "column5", line.getField() );
                    report.addValue( "column6", line.getOldValue() );
                    report.addValue( "column7", line.getNewValue() );
                    report.finishRow();
                }
            }
        }
    }


}
