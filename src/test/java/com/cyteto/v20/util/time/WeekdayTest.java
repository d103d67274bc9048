/*
 * Checks Weekday's two-way mapping to numeric codes, Sunday 1 through Saturday 7, the same
 * numbering as java.util.Calendar's DAY_OF_WEEK values. It also checks the seven-day rotation
 * built by order and the workday and weekend flags. The tests touch only enum constants and static
 * methods, so no state is shared and the empty setUp and tearDown have nothing to prepare.
 */
package com.cyteto.v20.util.time;

import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class WeekdayTest
{

    @Before
    public void setUp() throws Exception
    {}

    @After
    public void tearDown() throws Exception
    {}

    @Test
    public void weekdayForCalendarCode()
    {

        // Each code from 1 to 7 maps to one day, with Sunday first, so this is the reverse of
        // getCalendarCode below.
        Assert.assertEquals( Weekday.MONDAY, Weekday.getWeekdayForCalendarCode( 2 ) );
        Assert.assertEquals( Weekday.TUESDAY, Weekday.getWeekdayForCalendarCode( 3 ) );
        Assert.assertEquals( Weekday.WEDNESDAY, Weekday.getWeekdayForCalendarCode( 4 ) );
        Assert.assertEquals( Weekday.THURSDAY, Weekday.getWeekdayForCalendarCode( 5 ) );
        Assert.assertEquals( Weekday.FRIDAY, Weekday.getWeekdayForCalendarCode( 6 ) );
        Assert.assertEquals( Weekday.SATURDAY, Weekday.getWeekdayForCalendarCode( 7 ) );
        Assert.assertEquals( Weekday.SUNDAY, Weekday.getWeekdayForCalendarCode( 1 ) );

    }

    @Test
    public void getCalendarCode()
    {

        // The long literals select assertEquals(long, long), so the codes are compared as numbers
        // rather than as boxed objects.
        Assert.assertEquals( 2L, Weekday.MONDAY.getCalendarCode() );
        Assert.assertEquals( 3L, Weekday.TUESDAY.getCalendarCode() );
        Assert.assertEquals( 4L, Weekday.WEDNESDAY.getCalendarCode() );
        Assert.assertEquals( 5L, Weekday.THURSDAY.getCalendarCode() );
        Assert.assertEquals( 6L, Weekday.FRIDAY.getCalendarCode() );
        Assert.assertEquals( 7L, Weekday.SATURDAY.getCalendarCode() );
        Assert.assertEquals( 1L, Weekday.SUNDAY.getCalendarCode() );

    }

    @Test
    public void order()
    {

        // Starting on Monday, no wrap is needed, and i++ walks positions 0 to 6 in order.
        List<Weekday> o = Weekday.order( Weekday.MONDAY );
        // A size of seven together with the element checks means every day appears exactly once.
        Assert.assertEquals( 7L, o.size() );
        int i = 0;
        Assert.assertEquals( Weekday.MONDAY, o.get( i++ ) );
        Assert.assertEquals( Weekday.TUESDAY, o.get( i++ ) );
        Assert.assertEquals( Weekday.WEDNESDAY, o.get( i++ ) );
        Assert.assertEquals( Weekday.THURSDAY, o.get( i++ ) );
        Assert.assertEquals( Weekday.FRIDAY, o.get( i++ ) );
        Assert.assertEquals( Weekday.SATURDAY, o.get( i++ ) );
        Assert.assertEquals( Weekday.SUNDAY, o.get( i++ ) );

        // Starting on Sunday, the list wraps straight away to Monday and ends on Saturday.
        o = Weekday.order( Weekday.SUNDAY );
        Assert.assertEquals( 7L, o.size() );
        i = 0;
        Assert.assertEquals( Weekday.SUNDAY, o.get( i++ ) );
        Assert.assertEquals( Weekday.MONDAY, o.get( i++ ) );
        Assert.assertEquals( Weekday.TUESDAY, o.get( i++ ) );
        Assert.assertEquals( Weekday.WEDNESDAY, o.get( i++ ) );
        Assert.assertEquals( Weekday.THURSDAY, o.get( i++ ) );
        Assert.assertEquals( Weekday.FRIDAY, o.get( i++ ) );
        Assert.assertEquals( Weekday.SATURDAY, o.get( i++ ) );

        // Starting midweek, the wrap happens in the middle: after Sunday the list continues with
        // Monday and Tuesday.
        o = Weekday.order( Weekday.WEDNESDAY );
        Assert.assertEquals( 7L, o.size() );
        i = 0;
        Assert.assertEquals( Weekday.WEDNESDAY, o.get( i++ ) );
        Assert.assertEquals( Weekday.THURSDAY, o.get( i++ ) );
        Assert.assertEquals( Weekday.FRIDAY, o.get( i++ ) );
        Assert.assertEquals( Weekday.SATURDAY, o.get( i++ ) );
        Assert.assertEquals( Weekday.SUNDAY, o.get( i++ ) );
        Assert.assertEquals( Weekday.MONDAY, o.get( i++ ) );
        Assert.assertEquals( Weekday.TUESDAY, o.get( i++ ) );

    }

    @Test
    public void workdayWeekend()
    {

        // The asserted weekdays are workdays and not weekend, while Saturday and Sunday are the
        // reverse, so the two flags are expected to be opposites for each day checked.
        Assert.assertTrue( Weekday.MONDAY.isWorkday() );
        Assert.assertTrue( Weekday.THURSDAY.isWorkday() );
        Assert.assertTrue( Weekday.WEDNESDAY.isWorkday() );
        Assert.assertTrue( Weekday.THURSDAY.isWorkday() );
        Assert.assertTrue( Weekday.FRIDAY.isWorkday() );
        Assert.assertTrue( !Weekday.SATURDAY.isWorkday() );
        Assert.assertTrue( !Weekday.SUNDAY.isWorkday() );

        Assert.assertTrue( !Weekday.MONDAY.isWeekend() );
        Assert.assertTrue( !Weekday.THURSDAY.isWeekend() );
        Assert.assertTrue( !Weekday.WEDNESDAY.isWeekend() );
        Assert.assertTrue( !Weekday.THURSDAY.isWeekend() );
        Assert.assertTrue( !Weekday.FRIDAY.isWeekend() );
        Assert.assertTrue( Weekday.SATURDAY.isWeekend() );
        Assert.assertTrue( Weekday.SUNDAY.isWeekend() );

    }

}
