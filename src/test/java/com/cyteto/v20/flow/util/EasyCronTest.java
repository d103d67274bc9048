/*
 * Turns EasyCron builders into cron text, has Quartz check that text and compute the next fire
 * time after a fixed start, and compares it with a GregorianCalendar date. The tests cover fixed
 * month, day and hour values, lists of values, a month repeat and a weekday.
 */
package com.cyteto.v20.flow.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Assert;
import org.junit.Test;
import org.quartz.CronExpression;

import com.cyteto.v20.common.Month;
import com.cyteto.v20.common.Weekday;

/**
 * EasyCron builds expressions for the Quartz scheduler, which counts months from 1.
 */
public class EasyCronTest
{

    /**
     * Quartz itself both validates the text and computes the schedule, so any wrong field would
     * fail one of the two.
     */
    private static Date next( EasyCron cron, Date after ) throws Exception
    {
        String text = cron.toString();
        Assert.assertTrue( text, CronExpression.isValidExpression( text ) );
        return new CronExpression( text ).getNextValidTimeAfter( after );
    }

    @Test
    public void monthDayAndHourFireWhenGiven() throws Exception
    {
        // GregorianCalendar counts months from 0, unlike Quartz, so Calendar constants keep the
        // expected dates right.
        Date start = new GregorianCalendar( 2030, Calendar.JANUARY, 1 ).getTime();

        Assert.assertEquals( new GregorianCalendar( 2030, Calendar.MARCH, 15, 8, 30 ).getTime(),
                next( new EasyCron().atMonth( Month.March ).atDay( 15 ).atHour( 8 ).atMinute( 30 ), start ) );
        // The earliest combination after 1 January is 1 February at 06:00. No minute is given, and
        // the expected time shows it fires at minute 0.
        Assert.assertEquals( new GregorianCalendar( 2030, Calendar.FEBRUARY, 1, 6, 0 ).getTime(),
                next( new EasyCron().atMonths( Month.February, Month.December ).atDays( 1, 15 ).atHours( 6, 18 ), start ) );
    }

    @Test
    public void monthRepeatStartsAtTheGivenMonth() throws Exception
    {
        Date start = new GregorianCalendar( 2030, Calendar.JANUARY, 2 ).getTime();

        // Every third month from February: the next run after 2 January is 1 February.
        Assert.assertEquals( new GregorianCalendar( 2030, Calendar.FEBRUARY, 1 ).getTime(),
                next( new EasyCron().atDay( 1 ).atMonthRepeatEvery( Month.February, 3 ), start ) );
    }

    @Test
    public void weekDayFiresOnThatDay() throws Exception
    {
        // 1 January 2030 is a Tuesday.
        Date start = new GregorianCalendar( 2030, Calendar.JANUARY, 1 ).getTime();

        // The following Friday, 4 January, at 07:00.
        Assert.assertEquals( new GregorianCalendar( 2030, Calendar.JANUARY, 4, 7, 0 ).getTime(),
                next( new EasyCron().atWeekDay( Weekday.Friday ).atHour( 7 ), start ) );
    }

}
