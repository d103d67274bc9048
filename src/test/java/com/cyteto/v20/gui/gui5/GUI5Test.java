/*
 * Checks the gui5 date handling in both directions. Date and datetime values go through JSONMaker
 * to strings and back, and GUI5.parseDate and formatDate handle local and UTC text. It also checks
 * that malformed dates are refused, how GUI5.iconUrl resolves icon names, and how ColumnSizeMode
 * maps numbers and moves between layouts.
 */
package com.cyteto.v20.gui.gui5;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.Assert;
import org.junit.Test;

import com.cyteto.v20.document.Type;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.gui5.json.JSONMaker;
import com.cyteto.v20.util.DateTime;

/**
 * The date format of the gui5 protocol (dates sent to and read from the client), icon URLs and
 * the column layout.
 */
public class GUI5Test
{

    private static Date local( int year, int month, int day, int hour, int minute, int second )
    {
        // Months are passed 1-based and shifted to Calendar's 0-based months. The result is in the
        // JVM's default zone, so the expected dates match the local-time parsing whatever zone the
        // tests run in.
        return new GregorianCalendar( year, month - 1, day, hour, minute, second ).getTime();
    }

    @Test
    public void dateValuesTravelToTheClientAndBack() throws Exception
    {
        Date time = local( 2017, 2, 6, 13, 27, 51 );

        Object json = JSONMaker.value2json( new Value( new DateTime( time ), Type.DATETIME ) );
        // A DATETIME value goes out as date, "T" and time, with no zone suffix and no fractional
        // seconds.
        Assert.assertEquals( "2017-02-06T13:27:51", json );
        Value back = JSONMaker.json2value( json, Type.DATETIME, null );
        // Reading the string back must give the very same instant, not just the same fields.
        Assert.assertEquals( time, back.dateTimeValue().getTime() );

        Assert.assertEquals( "2017-02-06", JSONMaker.value2json( new Value( new DateTime( time ), Type.DATE ) ) );
        Value day = JSONMaker.json2value( "2017-02-06", Type.DATE, null );
        // A DATE string reads back as local midnight of that day.
        Assert.assertEquals( local( 2017, 2, 6, 0, 0, 0 ), day.dateValue().getTime() );
    }

    @Test
    public void parseAcceptsTheFormsTheClientSends() throws Exception
    {
        Date time = local( 2017, 2, 6, 13, 27, 0 );
        // Per the assertions below, the second argument selects local time over UTC and the third
        // whether the time part is kept. Both a millisecond suffix and missing seconds are
        // accepted.
        Assert.assertEquals( time, GUI5.parseDate( "2017-02-06T13:27:00.000", true, true ) );
        Assert.assertEquals( time, GUI5.parseDate( "2017-02-06T13:27", true, true ) );
        Assert.assertEquals( local( 2017, 2, 6, 0, 0, 0 ), GUI5.parseDate( "2017-02-06", true, true ) );
        // Without time, a time part is ignored.
        Assert.assertEquals( local( 2017, 2, 6, 0, 0, 0 ), GUI5.parseDate( "2017-02-06T13:27:00", true, false ) );

        // Not local: UTC, written with a trailing "Z" that parse accepts.
        Calendar utc = new GregorianCalendar( TimeZone.getTimeZone( "UTC" ) );
        // clear() zeroes every field, milliseconds included, before set. Otherwise the current
        // milliseconds would stay and the parsed instant could not equal it.
        utc.clear();
        utc.set( 2017, Calendar.FEBRUARY, 6, 13, 27, 51 );
        Assert.assertEquals( "2017-02-06T13:27:51Z", GUI5.formatDate( utc.getTime(), false, true ) );
        Assert.assertEquals( utc.getTime(), GUI5.parseDate( "2017-02-06T13:27:51Z", false, true ) );
        // A null date formats to null rather than throwing.
        Assert.assertNull( GUI5.formatDate( null, true, true ) );
    }

    @Test
    public void malformedDatesAreRefused()
    {
        // These cover empty text, a day that doesn't exist, trailing characters, another field
        // order and hour 25. Each must throw ParseException.
        String[] malformed = { "", "2017-02-30", "2017-02-06x", "06.02.2017", "2017-02-06T25:00" };
        for ( String text : malformed ) {
            try {
                GUI5.parseDate( text, true, true );
                Assert.fail( text );
            } catch ( ParseException expected ) {
                // refused
            }
        }
    }

    @Test
    public void iconUrls()
    {
        // A bare name gets the icons folder and ".png", while a name with an extension keeps it.
        Assert.assertEquals( "images/icons/ids.png", GUI5.iconUrl( "ids", true ) );
        Assert.assertEquals( "images/icons/ids.svg", GUI5.iconUrl( "ids.svg", true ) );
        // A "fff_" prefix is dropped and the name is looked up in the famfamfam folder. Paths
        // under "images/" and full URLs pass through unchanged, and an empty name gives null.
        Assert.assertEquals( "images/famfamfam/add.png", GUI5.iconUrl( "fff_add", false ) );
        Assert.assertEquals( "images/x/y.png", GUI5.iconUrl( "images/x/y.png", false ) );
        Assert.assertEquals( "https://host/y.png", GUI5.iconUrl( "https://host/y.png", true ) );
        Assert.assertNull( GUI5.iconUrl( "", false ) );
    }

    @Test
    public void columnLayoutKeepsOneAreaVisible()
    {
        // Numbers past either end map to the outermost layouts: 9 gives FourZero and -1 gives
        // ZeroFour.
        Assert.assertEquals( ColumnSizeMode.TwoTwo, ColumnSizeMode.forValue( 2 ) );
        Assert.assertEquals( ColumnSizeMode.FourZero, ColumnSizeMode.forValue( 9 ) );
        Assert.assertEquals( ColumnSizeMode.ZeroFour, ColumnSizeMode.forValue( -1 ) );
        // ensureDetailVisible takes FourZero one step toward the detail, to ThreeOne, and leaves
        // ZeroFour unchanged. ensureOverviewVisible does the mirror image.
        Assert.assertEquals( ColumnSizeMode.ThreeOne, ColumnSizeMode.FourZero.ensureDetailVisible() );
        Assert.assertEquals( ColumnSizeMode.ZeroFour, ColumnSizeMode.ZeroFour.ensureDetailVisible() );
        Assert.assertEquals( ColumnSizeMode.OneThree, ColumnSizeMode.ZeroFour.ensureOverviewVisible() );
        Assert.assertEquals( ColumnSizeMode.FourZero, ColumnSizeMode.FourZero.ensureOverviewVisible() );
    }

}
