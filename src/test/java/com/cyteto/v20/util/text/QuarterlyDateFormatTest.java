/*
 * Formats and parses period captions for report columns. Quarters and half years use the formats
 * that DateUtils.createDateFormat returns, and calendar weeks use WeeklyDateFormat with a prefix.
 * Parsing yields the first day of the period, which the date helper builds for comparison.
 */
package com.cyteto.v20.util.text;

import com.cyteto.v20.common.constants.TimeInterval;
import com.cyteto.v20.util.DateUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Assert;
import org.junit.Test;

/**
 * The captions of report columns by quarter, half year and calendar week, and reading them back
 * as the first day of the period.
 */
public class QuarterlyDateFormatTest
{

    /**
     * The month is given 1-based and converted to the 0-based month of Calendar; the time of day
     * is left at midnight.
     */
    private static Date date( int year, int month, int day )
    {
        return new GregorianCalendar( year, month - 1, day ).getTime();
    }

    @Test
    public void reportColumnsByQuarterAndHalfYear() throws Exception
    {
        DateFormat quarterly = DateUtils.createDateFormat( TimeInterval.QUARTERLY, null );
        // The quarter follows from the month, so March gives Q1 and October gives Q4, with the
        // year printed in two digits.
        Assert.assertEquals( "Q1/24", quarterly.format( date( 2024, 3, 31 ) ) );
        Assert.assertEquals( "Q4/05", quarterly.format( date( 2005, 10, 1 ) ) );
        Assert.assertEquals( date( 2024, 7, 1 ), quarterly.parse( "Q3/24" ) );
        // Parsing also accepts a four-digit year, and Q4 starts on 1 October.
        Assert.assertEquals( date( 1999, 10, 1 ), quarterly.parse( "Q4/1999" ) );

        DateFormat halfYearly = DateUtils.createDateFormat( TimeInterval.HALFYEARLY, null );
        Assert.assertEquals( "H1/24", halfYearly.format( date( 2024, 6, 30 ) ) );
        Assert.assertEquals( "H2/24", halfYearly.format( date( 2024, 7, 1 ) ) );
        Assert.assertEquals( date( 2024, 7, 1 ), halfYearly.parse( "H2/24" ) );
    }

    @Test
    public void calendarWeeksFollowTheIsoYear() throws Exception
    {
        // DateUtils puts the caption of "CW" and a blank in front.
        DateFormat weekly = new WeeklyDateFormat( "CW " );
        // 3 January 2021 is a Sunday in ISO week 53 of 2020, and 30 December 2024 is a Monday in
        // week 1 of 2025. So the year printed is the ISO week year, and the week number has two
        // digits.
        Assert.assertEquals( "CW 53/20", weekly.format( date( 2021, 1, 3 ) ) );
        Assert.assertEquals( "CW 01/25", weekly.format( date( 2024, 12, 30 ) ) );
        Assert.assertEquals( "CW 05/24", weekly.format( date( 2024, 2, 1 ) ) );

        // Parsing gives the Monday of the week: week 53 of 2020 begins on 28 December 2020. "CW
        // 5/2024" with a one-digit week and a four-digit year gives Monday 29 January 2024.
        Date monday = weekly.parse( "CW 53/20" );
        Assert.assertEquals( date( 2020, 12, 28 ), monday );
        Calendar calendar = new GregorianCalendar();
        calendar.setTime( weekly.parse( "CW 5/2024" ) );
        Assert.assertEquals( Calendar.MONDAY, calendar.get( Calendar.DAY_OF_WEEK ) );
        Assert.assertEquals( date( 2024, 1, 29 ), calendar.getTime() );
    }

    @Test
    public void otherTextIsNoPeriod()
    {
        // Each pair names the format to use and a text it must refuse: quarter 5, an H caption
        // given to the quarterly format, and half year 3.
        String[][] malformed = { { "Quarterly", "Q5/24" }, { "Quarterly", "H1/24" }, { "Halfyearly", "H3/24" } };
        for ( String[] text : malformed ) {
            DateFormat format = text[ 0 ].equals( "Quarterly" ) ? new QuarterlyDateFormat() : new HalfYearlyDateFormat();
            try {
                format.parse( text[ 1 ] );
                Assert.fail( "parsed: " + text[ 1 ] );
            } catch ( ParseException expected ) {
                // expected
            }
        }
    }
}
