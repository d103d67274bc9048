/*
 * Holds the lines logged for one field and keeps a running total across them. Both log paths start
 * from the sum stored on the last line, add the new value and record the result on the line, so
 * the lines read as a cumulative series. Iteration yields the lines in logging order.
 */
package com.cyteto.v20.report.simple;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.util.DateTime;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A protocol entry.
 *
 */
public class AccumulationProtocolEntry implements Iterable<AccumulationProtocolLine>
{


    private String name;
    private Double sum;
    private List<AccumulationProtocolLine> lines = new ArrayList<>();


    public AccumulationProtocolEntry( String name )
    {
        this.name = name;
    }


    public String getName()
    {
        return name;
    }


    public Double getSum()
    {
        return sum;
    }


    /**
     * A null value adds nothing, and the line is recorded with the current sum; for example,
     * values 2.0 then 3.5 give sums 2.0 and 5.5.
     */
    public void log( DateTime date, Double value, String message )
    {
        if ( value != null )
        {
            if ( lines.size() > 0 )
            {
                sum = lines.get( lines.size() - 1 ).getSum();
            }
            // Counting starts from zero when there is no earlier line or the last line carries no
            // sum.
            if ( sum == null )
            {
                sum = 0.0;
            }
            sum += value;
        }
        lines.add( new AccumulationProtocolLine( date, sum, value, message ) );
    }


    public void log( Document timeAccountChange )
    {
        DateTime date = timeAccountChange.dateTimeValue( "BookingDate" );
        double value = timeAccountChange.doubleValue( "Amount" );
        String message = timeAccountChange.stringValue( "Description" );
        if ( timeAccountChange.stringValue( "Note" ) != null )
        {
            message += " " + timeAccountChange.stringValue( "Note" );
        }
        log( date, value, message );
    }


    public void log( AccumulationProtocolLine line )
    {
        if ( line.getValue() != null )
        {
            if ( lines.size() > 0 )
            {
                sum = lines.get( lines.size() - 1 ).getSum();
            }
            if ( sum == null )
            {
                sum = 0.0;
            }
            sum += line.getValue();
            // The supplied line object is changed in place so that it carries the new total.
            line.setSum( sum );
        }
        lines.add( line );
    }


    @Override
    public Iterator<AccumulationProtocolLine> iterator()
    {
        return lines.iterator();
    }


}
