/*
 * Collects numeric values per named field into running totals and renders them as a five-column
 * report, after any plain dated messages inherited from SimpleProtocol. Each log overload finds or
 * creates the AccumulationProtocolEntry for its field, and that entry computes the running sum.
 * Fields keep the order in which they were first logged, so the report groups lines by field in
 * that order.
 */
package com.cyteto.v20.report.simple;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.util.DateTime;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Protocol with the columns Field, Date, Value, Sum and Message.
 * The values are summed per field.
 *
 */
public class AccumulationProtocol extends SimpleProtocol
{


    private Map<String, AccumulationProtocolEntry> entries = new LinkedHashMap<>();


    public AccumulationProtocol( String name, Application application )
    {
        super( name, application );
    }


    public void log( DateTime date, String field, Double value, String message )
    {
        AccumulationProtocolEntry entry = entries.get( field );
        if ( entry == null )
        {
            entry = new AccumulationProtocolEntry( field );
            entries.put( field, entry );
        }
        entry.log( date, value, message );
    }


    public void log( String field, Document timeAccountChange )
    {
        // Booking date, amount and description come from the document; a non-null Note is appended
        // after a single space.
        DateTime date = timeAccountChange.dateTimeValue( "BookingDate" );
        double value = timeAccountChange.doubleValue( "Amount" );
        String message = timeAccountChange.stringValue( "Description" );
        if ( timeAccountChange.stringValue( "Note" ) != null )
        {
            message += " " + timeAccountChange.stringValue( "Note" );
        }
        log( date, field, value, message );
    }


    public void log( String field, AccumulationProtocolLine line )
    {
        AccumulationProtocolEntry entry = entries.get( field );
        if ( entry == null )
        {
            entry = new AccumulationProtocolEntry( field );
            entries.put( field, entry );
        }
        entry.log( line );
    }


    public void log( LocalizeableObject field, AccumulationProtocolLine line )
    {
        // The field is keyed by its text localized for this application, and that text is also the
        // heading shown in the report.
        String name = field.toString( application );
        log( name, line );
    }


    public void log( AccumulationProtocolEntry entry )
    {
        // Stores the given entry as it is under its own name and replaces any entry logged earlier
        // for that name; a replaced key keeps its original place in the order.
        entries.put( entry.getName(), entry );
    }


    @Override
    protected SimpleReport getSimpleReport()
    {
        SimpleReport report = new SimpleReport( name, application );

        report.addColumn( "Field", (byte) 0 );
        report.addColumn( "Date", (byte) 0 );
        report.addColumn( "Value", (byte) 0 );
        report.addColumn( "Sum", (byte) 0, Loc.system( "Sum" ).toString( application ) );
        report.addColumn( "Message", (byte) 0 );

        // Plain messages from SimpleProtocol come first and fill only the Date and Message
        // columns.
        for ( SimpleProtocolEntry entry: simpleEntries )
        {
            report.addValue( "Date", entry.getDate().getDateTimeString() );
            report.addValue( "Message", entry.getMessage() );
            report.finishRow();
        }


        for ( Map.Entry<String,AccumulationProtocolEntry> e: entries.entrySet() )
        {
            AccumulationProtocolEntry entry = e.getValue();
            // Each field group starts with an empty row, then a row holding only the field name,
            // then one row per line.
            report.addValue( "Field", "" );
            report.finishRow();

            report.addValue( "Field", e.getKey() );
            report.finishRow();

            for ( AccumulationProtocolLine line: entry )
            {
                // Lines without a date leave the Date cell empty; dated lines show only the date
                // part, while plain messages show date and time.
                if ( line.getDate() != null )
                {
                    report.addValue( "Date", line.getDate().getDateString() );
                }

                report.addValue( "Value", line.getValue() );
                report.addValue( "Sum", line.getSum() );
                report.addValue( "Message", line.getMessage() );
                report.finishRow();
            }
        }

        return report;
    }


}
