/*
 * Stores timestamped messages, counts logged entries per log level and turns the content into a
 * report. Subclasses override getSimpleReport to add their own rows, and getReport, getFile and
 * getView each build a fresh report from the current state through it. Nested protocols form a
 * tree: count and setLogLevel walk into them, and subclasses render them as well.
 */
package com.cyteto.v20.report.simple;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.selection.ReportResult;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.Fileset;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Protocol with two columns: Date and Message. 
 *
 */
public class SimpleProtocol
{


    protected String name;
    protected Application application;
    protected List<SimpleProtocolEntry> simpleEntries = new ArrayList<>();
    protected Map<LogLevel,Integer> levels = new HashMap<>();
    /**
     * Threshold that subclasses use when they filter lines for the report; it defaults to INFO.
     */
    protected LogLevel logLevel = LogLevel.INFO;
    
    protected List<SimpleProtocol> subProtocols = new ArrayList<>();
    

    public SimpleProtocol( String name, Application application )
    {
        this.name = name;
        this.application = application;
    }
    
    
    public void addProtocol( SimpleProtocol protocol )
    {
        subProtocols.add( protocol );
    }

    
    public void setLogLevel( LogLevel logLevel )
    {
        this.logLevel = logLevel;
        
        // Only protocols already added receive the new level; protocols added later keep their
        // own.
        for ( SimpleProtocol subProtocol: subProtocols )
        {
            subProtocol.setLogLevel( logLevel );
        }
    }


    public void log( String message )
    {
        log( LogLevel.INFO, message );
    }
    
    
    public void log( LogLevel level, String message )
    {
        // The level is only counted; the entry keeps just the current time and the text, so the
        // Date/Message rows do not show the level.
        simpleEntries.add( new SimpleProtocolEntry( new DateTime(), message ) );
        Integer count = levels.get( level );
        if ( count == null )
        {
            count = 0;
        }
        count++;
        levels.put( level, count );
    }

    
    public int count( LogLevel logLevel )
    {
        // A level never logged counts as zero, and every nested protocol's count is added
        // recursively; for example, 2 own WARNING entries plus 1 in a nested protocol gives 3.
        Integer count = levels.get( logLevel );
        if ( count == null )
        {
            count = 0;
        }
        
        for ( SimpleProtocol subProtocol: subProtocols )
        {
            count += subProtocol.count( logLevel );
        }
        
        return count;
    }

    
    protected SimpleReport getSimpleReport()
    {
        SimpleReport report = new SimpleReport( name, application );

        report.addColumn( "Date", (byte) 0 );
        report.addColumn( "Message", (byte) 0 );

        for ( SimpleProtocolEntry entry: simpleEntries )
        {
            report.addValue( "Date", entry.getDate().getDateTimeString() );
            report.addValue( "Message", entry.getMessage() );
            report.finishRow();
        }

        return report;
    }
    
    
    public String getName()
    {
        return name;
    }


    public Report getReport( OutputFormat format ) throws ParseException
    {
        // Each call builds a new SimpleReport from the entries logged so far, through the subclass
        // override where there is one.
        SimpleReport report = getSimpleReport();
        return report.getReport( application, format );
    }


    public File getFile( OutputFormat format ) throws ApplicationException, ParseException, IOException
    {
        SimpleReport report = getSimpleReport();
        ReportResult result = report.createReport( application, format );
        Fileset fileset = result.getFiles();
        // Only the first file of the result is returned; the method returns null when the result
        // has no files.
        if ( fileset != null && fileset.size() > 0 )
        {
            return fileset.get( 0 );
        }
        return null;
    }


    public View getView( OutputFormat format ) throws ApplicationException, ParseException, IOException
    {
        SimpleReport report = getSimpleReport();
        ReportResult result = report.createReport( application, format );
        return result.getView();
    }


}
