/*
 * Reads interval names with TimeInterval.forName, asks DateUtils.findInterval for the period
 * around one date, and checks the dates as day.month.year strings. Names that differ in case or
 * language are refused. The constants are also serialized to show that deserialization returns the
 * very same instances.
 */
package com.cyteto.v20.common.constants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Assert;
import org.junit.Test;

import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.TimePeriod;

/**
 * The interval of a report or figure: report definitions store its name, TimeInterval.forName
 * reads it back, and DateUtils.findInterval gives the interval a date falls into.
 */
public class TimeIntervalTest
{

    @Test
    public void storedNameGivesTheIntervalAroundADate() throws Exception
    {
        // The expected periods show that month 7 lands in August: the date is 14 August 2024, and
        // its week runs from Monday the 12th to Sunday the 18th.
        DateTime wednesday = new DateTime( 2024, 7, 14 );
        assertPeriod( "12.08.2024", "18.08.2024", DateUtils.findInterval( wednesday.getTime(), TimeInterval.forName( "Weekly" ) ) );
        assertPeriod( "01.08.2024", "31.08.2024", DateUtils.findInterval( wednesday.getTime(), TimeInterval.forName( "Monthly" ) ) );
        // August falls in the third quarter, July to September, and Halfyearly gives the second
        // half, July to December.
        assertPeriod( "01.07.2024", "30.09.2024", DateUtils.findInterval( wednesday.getTime(), TimeInterval.forName( "Quarterly" ) ) );
        assertPeriod( "01.07.2024", "31.12.2024", DateUtils.findInterval( wednesday.getTime(), TimeInterval.forName( "Halfyearly" ) ) );
    }

    @Test
    public void unknownNameIsRefused()
    {
        // Names must match exactly: lower case, another language and null all fail with the
        // checked ClassNotFoundException.
        for ( String name : new String[] { "monthly", "Monatlich", null } ) {
            try {
                TimeInterval.forName( name );
                Assert.fail( "read " + name );
            } catch ( ClassNotFoundException expected ) {
                // expected
            }
        }
    }

    @Test
    public void deserializedIntervalIsTheConstant() throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream( bytes );
        // BinaryBooleanOperator is included to show the same identity rule holds for it.
        out.writeObject( new Object[] { TimeInterval.QUARTERLY, TimeInterval.YEARLY, BinaryBooleanOperator.OR } );
        out.close();
        // The read objects are then compared with assertSame, so they must be the constants
        // themselves, not equal copies.
        Object[] read = (Object[]) new ObjectInputStream( new ByteArrayInputStream( bytes.toByteArray() ) ).readObject();
        Assert.assertSame( TimeInterval.QUARTERLY, read[0] );
        Assert.assertSame( TimeInterval.YEARLY, read[1] );
        Assert.assertSame( BinaryBooleanOperator.OR, read[2] );
    }

    private static void assertPeriod( String start, String end, TimePeriod period )
    {
        Assert.assertEquals( start, period.getStart().getDateString() );
        Assert.assertEquals( end, period.getEnd().getDateString() );
    }

}
