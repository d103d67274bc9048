/*
 * Unit tests that pin down how RecurringDates computes the next occurrence for each
 * RecurringPeriod kind, built from RecurringSpec values made with fluent setters. Each case goes
 * through check, which parses a base date-time, calls calculateNext with or without the base
 * counting as a hit, and compares the formatted result. Workday handling is driven by the shared
 * nonWorkdays set, which the inner SimpleWorkdayModel reads on every lookup, so tests that add or
 * clear entries change results even for RecurringDates objects built earlier. Start-of-week logic
 * is checked directly through getStartOfWeek.
 */
package com.cyteto.v20.util.time;

import com.cyteto.v20.common.Month;
import com.cyteto.v20.util.DateTime;

import java.util.HashSet;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.JUnit4;

/**
 * Unittest for {@link RecurringDates}
 */
@RunWith( JUnit4.class )
public class RecurringDatesTest {



    /**
     * Days listed here count as non-workdays; every other day, weekends included, is a workday.
     * Entries only take effect if they equal the string PureDate.toString returns for the day,
     * which is why they are written as year-month-day strings.
     */
    private Set<String> nonWorkdays = new HashSet<>();



    /**
     * Non-static inner class, so it reads the enclosing test's nonWorkdays at call time rather
     * than a snapshot; adding a day after constructing RecurringDates, as the month tests do,
     * still changes the outcome.
     */
    class SimpleWorkdayModel implements WorkdayModel {

        @Override
        public boolean isWorkday( PureDate day ) {
            return !nonWorkdays.contains( day.toString() );
        }

    }



    @Test
    public void testValidityChecking() throws Exception {

        // Negative number of periods is not allowed
        RecurringSpec spec = RecurringSpec.createDaily();
        // periods returns a spec that is assigned back here, so the construction below is expected
        // to reject the negative count by throwing RecurringDatesException.
        spec = spec.periods( -1 );
        try {
            new RecurringDates( new SimpleWorkdayModel(), spec );
            Assert.fail( "Negative numberOfPeriods should not be allowed." );
        }
        catch( RecurringDatesException ignored ) {
        }

        // At least one weekday should have to be defined for WEEKLY
        spec = RecurringSpec.createWeekly().noWeekdays();
        // WEEKLY with all weekdays cleared has no day that could ever match, so construction is
        // expected to throw RecurringDatesException.
        try {
            new RecurringDates( new SimpleWorkdayModel(), spec );
            Assert.fail( "At least one weekday should have to be defined on WEEKLY." );
        }
        catch( RecurringDatesException ignored ) {
        }

    }


    
    @Test
    public void testHourly() throws Exception {

        // test HOURLY at minute 10
        RecurringSpec spec = RecurringSpec.createHourly().minute( 10 );
        RecurringDates dates = new RecurringDates( new SimpleWorkdayModel(), spec );
        // Base at the full hour is before minute 10, so the same hour's occurrence is returned.
        check( dates, "25.05.2020 22:00", "25.05.2020 22:10", true );
        check( dates, "25.05.2020 22:10", "25.05.2020 22:10", true );
        check( dates, "25.05.2020 22:11", "25.05.2020 23:10", true );
        // The 23:10 slot has passed, so the result rolls over into the next day's 00:10; the
        // following two lines check the month and year rollover the same way.
        check( dates, "25.05.2020 23:11", "26.05.2020 00:10", true );
        check( dates, "31.05.2020 23:11", "01.06.2020 00:10", true );
        check( dates, "31.12.2020 23:11", "01.01.2021 00:10", true );

        // test HOURLY at minute 10 and multiple periods
        spec = spec.periods( 3 );
        dates = new RecurringDates( new SimpleWorkdayModel(), spec );
        // With three periods the occurrence in the base's own hour is still returned when it lies
        // ahead of the base.
        check( dates, "25.05.2020 10:05", "25.05.2020 10:10", true );
        check( dates, "25.05.2020 10:10", "25.05.2020 10:10", true );
        // Once the 10:10 occurrence has passed, three periods are added to it: 10:10 plus 3 hours
        // gives 13:10.
        check( dates, "25.05.2020 10:11", "25.05.2020 13:10", true );
        check( dates, "25.05.2020 23:11", "26.05.2020 02:10", true );

        // test a multiple periods expanding multiple days
        spec = spec.periods( 26 );
        dates = new RecurringDates( new SimpleWorkdayModel(), spec );
        // 23:10 plus 26 hours crosses two day boundaries: one day plus 2 hours lands at 01:10 two
        // days later.
        check( dates, "25.05.2020 23:11", "27.05.2020 01:10", true );

    }



    @Test
    public void testHourly_WithoutStart() throws Exception {

        // Test hourly
        RecurringSpec spec = RecurringSpec.createHourly().minute( 10 );
        RecurringDates dates = new RecurringDates( new SimpleWorkdayModel(), spec );
        // With includeStart false a base that is exactly an occurrence is skipped and the next
        // hour's slot is returned; with true the base itself is returned.
        check( dates, "25.05.2020 22:10", "25.05.2020 23:10", false );
        check( dates, "25.05.2020 22:10", "25.05.2020 22:10", true );

        // Test if checking is done also for single period
        spec = spec.periods( 4 );
        dates = new RecurringDates( new SimpleWorkdayModel(), spec );
        // Skipping the base also applies the period count: 10:10 plus 4 hours gives 14:10.
        check( dates, "14.05.2020 10:10", "14.05.2020 14:10", false );
        check( dates, "14.05.2020 10:10", "14.05.2020 10:10", true );
    }



    @Test
    public void testDaily() throws Exception {

        // Test DAILY
        RecurringSpec spec = RecurringSpec.createDaily().time( 10, 25 );
        RecurringDates dates = new RecurringDates( new SimpleWorkdayModel(), spec );
        check( dates, "28.05.2020 07:00", "28.05.2020 10:25", true );
        check( dates, "28.05.2020 10:25", "28.05.2020 10:25", true );
        // One minute after the daily time, the result moves to the next day at 10:25.
        check( dates, "28.05.2020 10:26", "29.05.2020 10:25", true );
        check( dates, "31.05.2020 12:00", "01.06.2020 10:25", true );
        check( dates, "31.12.2020 12:00", "01.01.2021 10:25", true );

        // Test first date with multiple periods
        spec = spec.periods( 2 );
        dates = new RecurringDates( new SimpleWorkdayModel(), spec );
        // Two periods do not delay the first hit: a base before 10:25 still yields the same day.
        check( dates, "28.05.2020 07:00", "28.05.2020 10:25", true );
    }



    @Test
    public void testDaily_WithoutStart() throws Exception {

        // Test DAILY
        RecurringSpec spec = RecurringSpec.createDaily().time( 10, 25 );
        RecurringDates dates = new RecurringDates( new SimpleWorkdayModel(), spec );
        check( dates, "28.05.2020 10:25", "29.05.2020 10:25", false );
        check( dates, "28.05.2020 10:25", "28.05.2020 10:25", true );

        // Test if checking is done also for single period
        spec = spec.periods( 4 );
        dates = new RecurringDates( new SimpleWorkdayModel(), spec );
        // Excluding the base adds four days to it, from the 14th to the 18th.
        check( dates, "14.05.2020 10:25", "18.05.2020 10:25", false );
        check( dates, "14.05.2020 10:25", "14.05.2020 10:25", true );
    }



    @Test
    public void testWeekly() throws Exception {

        // Test WEEKLY on Monday with firstDayOfWeek Monday
        RecurringSpec spec = RecurringSpec.createWeekly().firstDayOfWeek( Weekday.MONDAY )
            .noWeekdays().monday().time( 11, 47 );
        RecurringDates dates = new RecurringDates( new SimpleWorkdayModel(), spec );
        // The base is a Thursday after this week's Monday, so the answer is the following Monday.
        check( dates, "07.05.2020 07:00", "11.05.2020 11:47", true );  // base and result are in different periods
        check( dates, "04.05.2020 07:00", "04.05.2020 11:47", true );  // base and result are in the same period
        check( dates, "04.05.2020 11:47", "04.05.2020 11:47", true );  // base and result are the same
        // A minute past Monday's time already misses it, so the next Monday, seven days on, is
        // returned.
        check( dates, "04.05.2020 11:48", "11.05.2020 11:47", true );

        // Test several weekdays on same week
        spec = spec.wednesday().thursday().sunday();
        dates = new RecurringDates( new SimpleWorkdayModel(), spec );
        check( dates, "04.05.2020 07:00", "04.05.2020 11:47", true );
        // With Monday, Wednesday, Thursday and Sunday enabled, each call moves to the next enabled
        // weekday within the same week.
        check( dates, "04.05.2020 12:00", "06.05.2020 11:47", true );
        check( dates, "06.05.2020 11:48", "07.05.2020 11:47", true );
        check( dates, "07.05.2020 11:48", "10.05.2020 11:47", true );

        // Test several weekdays on same week and next week
        spec = spec.periods( 3 );
        dates = new RecurringDates( new SimpleWorkdayModel(), spec );
        check( dates, "04.05.2020 07:00", "04.05.2020 11:47", true );
        check( dates, "04.05.2020 12:00", "06.05.2020 11:47", true );
        check( dates, "06.05.2020 11:48", "07.05.2020 11:47", true );
        check( dates, "07.05.2020 11:48", "10.05.2020 11:47", true );
        // With three periods, after the last enabled day (Sunday) of the base's week the next hit
        // is the Monday three weeks after that week's Monday, skipping two weeks.
        check( dates, "10.05.2020 11:48", "25.05.2020 11:47", true );
        check( dates, "25.05.2020 11:48", "27.05.2020 11:47", true );
        check( dates, "27.05.2020 11:48", "28.05.2020 11:47", true );
        check( dates, "28.05.2020 11:48", "31.05.2020 11:47", true );
        check( dates, "31.05.2020 11:48", "15.06.2020 11:47", true );
        check( dates, "15.06.2020 11:48", "17.06.2020 11:47", true );
        check( dates, "17.06.2020 11:48", "18.06.2020 11:47", true );
        check( dates, "18.06.2020 11:48", "21.06.2020 11:47", true );
        // These results are not on a three-week grid counted from the earlier calls, so the week
        // count starts from the week containing each base.
        check( dates, "29.12.2020 11:48", "30.12.2020 11:47", true );
        check( dates, "30.12.2020 11:48", "31.12.2020 11:47", true );
        // Thursday to Sunday stays in the same Monday-based week even across the year boundary.
        check( dates, "31.12.2020 11:48", "03.01.2021 11:47", true );

        // Turn next week off
        spec = spec.periods( 2 );
        dates = new RecurringDates( new SimpleWorkdayModel(), spec );
        // Base is Sunday night after the Sunday slot; with two periods the week after is skipped
        // and the Monday two weeks after the base week's Monday is returned.
        check( dates, "08.11.2020 23:00", "16.11.2020 11:47", true );

    }



    @Test
    public void testWeekly_withoutStart() throws Exception {

        // Test WEEKLY on Monday with firstDayOfWeek Monday
        RecurringSpec spec = RecurringSpec.createWeekly().firstDayOfWeek( Weekday.MONDAY )
            .noWeekdays().monday().time( 11, 47 );
        RecurringDates dates = new RecurringDates( new SimpleWorkdayModel(), spec );
        // Excluding the base Monday gives the Monday one week later.
        check( dates, "11.05.2020 11:47", "18.05.2020 11:47", false );
        check( dates, "11.05.2020 11:47", "11.05.2020 11:47", true );

        // Test with multiple periods
        spec = spec.periods( 4 );
        dates = new RecurringDates( new SimpleWorkdayModel(), spec );
        // With four periods, skipping the base Monday jumps four weeks ahead.
        check( dates, "11.05.2020 11:47", "08.06.2020 11:47", false );
        // Including the start returns the base itself when it is an occurrence.
        check( dates, "18.05.2020 11:47", "18.05.2020 11:47", true );

    }



    @Test
    public void testDayOfMonth() throws Exception {

        // Test DAY_OF_MONTH
        RecurringSpec spec = RecurringSpec.createDayOfMonth().dayOfMonth( 14 );
        RecurringDates dates = new RecurringDates( new SimpleWorkdayModel(), spec );
        // The 14th is still ahead in the base month, so that month's 14th is returned.
        check( dates, "07.05.2020 00:00", "14.05.2020 00:00", true );
        check( dates, "14.05.2020 00:00", "14.05.2020 00:00", true );
        check( dates, "15.05.2020 00:00", "14.06.2020 00:00", true );
        // Past the 14th in December, the next hit is the 14th of January of the next year.
        check( dates, "15.12.2020 00:00", "14.01.2021 00:00", true );

        // Test DAY_OF_MONTH with multiple periods
        spec = spec.periods( 4 );
        dates = new RecurringDates( new SimpleWorkdayModel(), spec );
        check( dates, "07.05.2020 00:00", "14.05.2020 00:00", true );
        check( dates, "14.05.2020 00:00", "14.05.2020 00:00", true );
        // Past the 14th, four periods are added to the base month: May plus 4 gives September.
        check( dates, "15.05.2020 00:00", "14.09.2020 00:00", true );
        check( dates, "15.10.2020 00:00", "14.02.2021 00:00", true );
    }



    @Test
    public void testDayOfMonth_WithoutStart() throws Exception {

        // Test DAY_OF_MONTH
        RecurringSpec spec = RecurringSpec.createDayOfMonth().dayOfMonth( 14 );
        RecurringDates dates = new RecurringDates( new SimpleWorkdayModel(), spec );
        // Excluding a base that falls on the 14th moves to the 14th of the next month.
        check( dates, "14.05.2020 00:00", "14.06.2020 00:00", false );
        check( dates, "14.05.2020 00:00", "14.05.2020 00:00", true );

        // Test DAY_OF_MONTH with multiple periods
        spec = spec.periods( 4 );
        dates = new RecurringDates( new SimpleWorkdayModel(), spec );
        // With four periods, excluding the base moves four months ahead.
        check( dates, "14.05.2020 00:00", "14.09.2020 00:00", false );
        check( dates, "14.05.2020 00:00", "14.05.2020 00:00", true );
    }



    @Test
    public void testStartOfMonth() throws Exception {

        // Test START_OF_MONTH and testing a workday
        RecurringSpec spec = RecurringSpec.createBeginOfMonth();
        RecurringDates dates = new RecurringDates( new SimpleWorkdayModel(), spec );
        nonWorkdays.clear();
        // The base is past the 1st, so the 1st of the next month is returned.
        check( dates, "07.05.2020 00:00", "01.06.2020 00:00", true );
        check( dates, "14.05.2020 00:00", "01.06.2020 00:00", true );
        check( dates, "15.12.2020 00:00", "01.01.2021 00:00", true );

        // Test START_OF_MONTH with multiple periods
        spec = spec.periods( 4 );
        dates = new RecurringDates( new SimpleWorkdayModel(), spec );
        // Base month plus four periods: from May to September.
        check( dates, "07.05.2020 00:00", "01.09.2020 00:00", true );
        check( dates, "15.10.2020 00:00", "01.02.2021 00:00", true );

        // Test offset using workday option and no weekend
        spec = spec.periods( 1 ).offset( 5, false );
        dates = new RecurringDates( new SimpleWorkdayModel(), spec );
        // A calendar-day offset of 5 moves the 1st of the next month to the 6th.
        check( dates, "07.05.2020 00:00", "06.06.2020 00:00", true );

        // Test start date on Saturday
        // Test for workdays
        spec = spec.offset( 5, true );
        // The spec now counts the offset in workdays; the non-workday below is added after
        // construction and still applies through SimpleWorkdayModel.
        dates = new RecurringDates( new SimpleWorkdayModel(), spec );
        nonWorkdays.add( "2020-06-03" );
        // The 3rd is listed as a non-workday, so counting five workdays from the 1st ends one day
        // later than before, on the 7th.
        check( dates, "07.05.2020 00:00", "07.06.2020 00:00", true );

        // Test for multiple periods and offset
        // Test for workdays
        spec = spec.periods( 2 ).offset( 5, true );
        dates = new RecurringDates( new SimpleWorkdayModel(), spec );
        nonWorkdays.add( "2020-07-03" );  // Friday
        nonWorkdays.add( "2020-07-04" );  // Saturday
        // Two periods from May lead to July; counting five workdays after the 1st while skipping
        // the listed 3rd and 4th gives 2, 5, 6, 7, 8, so the 8th.
        check( dates, "07.05.2020 00:00", "08.07.2020 00:00", true );

        // With base date within the period, offset should be ignored
        spec = spec.periods( 1 ).offset( 5, true );
        dates = new RecurringDates( new SimpleWorkdayModel(), spec );
        // A base on the 1st of July still yields the offset date in July, since the 1st itself is
        // not the occurrence once the offset applies.
        check( dates, "01.07.2020 00:00", "08.07.2020 00:00", true );

        // Check with weekend
        nonWorkdays.clear();
        spec = RecurringSpec.createBeginOfMonth();
        dates = new RecurringDates( new SimpleWorkdayModel(), spec );
        // With no offset a base on the 1st is itself the occurrence when the start is included.
        check( dates, "01.07.2020 00:00", "01.07.2020 00:00", true );
        spec = spec.offset( 3, false );
        dates = new RecurringDates( new SimpleWorkdayModel(), spec );
        // Three calendar days after the 1st gives the 4th, since nonWorkdays was cleared above.
        check( dates, "01.07.2020 00:00", "04.07.2020 00:00", true );

    }



    @Test
    public void testStartOfMonth_WithoutStart() throws Exception {

        // Test START_OF_MONTH without start, while testing a workday
        RecurringSpec spec = RecurringSpec.createBeginOfMonth();
        RecurringDates dates = new RecurringDates( new SimpleWorkdayModel(), spec );
        nonWorkdays.clear();
        // Excluding the base on the 1st returns the 1st of the following month.
        check( dates, "01.06.2020 00:00", "01.07.2020 00:00", false );
        check( dates, "01.06.2020 00:00", "01.06.2020 00:00", true );

        // Test with offset and no start
        spec = spec.offset( 5, false );
        dates = new RecurringDates( new SimpleWorkdayModel(), spec );
        // With an offset the occurrence is the 6th, so excluding a base on the 6th moves to the
        // next month's 6th.
        check( dates, "06.06.2020 00:00", "06.07.2020 00:00", false );
        check( dates, "06.06.2020 00:00", "06.06.2020 00:00", true );

        // Test START_OF_MONTH with multiple periods
        spec = spec.periods( 4 );
        dates = new RecurringDates( new SimpleWorkdayModel(), spec );
        // Four periods from June's 6th give October's 6th.
        check( dates, "06.06.2020 00:00", "06.10.2020 00:00", false );
        check( dates, "06.06.2020 00:00", "06.06.2020 00:00", true );
    }



    @Test
    public void testEndOfMonth() throws Exception {

        // Test END_OF_MONTH and testing a workday
        RecurringSpec spec = RecurringSpec.createEndOfMonth();
        RecurringDates dates = new RecurringDates( new SimpleWorkdayModel(), spec );
        nonWorkdays.clear();
        // The last day of the base month is returned when it is still ahead.
        check( dates, "07.05.2020 00:00", "31.05.2020 00:00", true );
        check( dates, "31.05.2020 00:00", "31.05.2020 00:00", true );

        // Test END_OF_MONTH with 2 offsets
        spec = spec.offset( 2, false );
        dates = new RecurringDates( new SimpleWorkdayModel(), spec );
        check( dates, "31.12.2020 00:00", "29.01.2021 00:00", true );  // Because 31. Jan would be best, but only offset will count by default

        // Test END_OF_MONTH with multiple periods and different offsets
        spec = spec.periods( 4 );
        spec = spec.offset( 0, false );
        dates = new RecurringDates( new SimpleWorkdayModel(), spec );
        check( dates, "07.05.2020 00:00", "31.05.2020 00:00", true );
        spec = spec.offset( 2, false );
        dates = new RecurringDates( new SimpleWorkdayModel(), spec );
        // END_OF_MONTH offsets count backwards: May 31 minus 2 is the 29th, already passed by the
        // base on the 30th, so four months on gives September 30 minus 2, the 28th.
        check( dates, "30.05.2020 00:00", "28.09.2020 00:00", true );
        spec = spec.offset( 2, false );
        dates = new RecurringDates( new SimpleWorkdayModel(), spec );
        // Same rule across a year: October's 29th has passed, four months on is February, whose
        // 28th minus 2 gives the 26th.
        check( dates, "30.10.2020 00:00", "26.02.2021 00:00", true );

        // Test offset using workday option and no weekend
        spec = spec.periods( 1 ).offset( 5, false );
        dates = new RecurringDates( new SimpleWorkdayModel(), spec );
        // Counting five calendar days back from May 31 gives the 26th.
        check( dates, "07.05.2020 00:00", "26.05.2020 00:00", true );

        // Test end date on Saturday
        // Test for workdays
        spec = spec.offset( 5, true );
        dates = new RecurringDates( new SimpleWorkdayModel(), spec );
        nonWorkdays.add( "2020-05-30" );  // Saturday
        // With workdays only and the 30th listed, five workdays back from the 31st are 29, 28, 27,
        // 26, 25, so the 25th.
        check( dates, "07.05.2020 00:00", "25.05.2020 00:00", true );

        // Test for multiple periods and offset where on-period is reached on Friday and offset result to Friday
        // Test for workdays
        spec = spec.periods( 2 ).offset( 5, true );
        dates = new RecurringDates( new SimpleWorkdayModel(), spec );
        nonWorkdays.add( "2020-07-31" );  // Friday
        nonWorkdays.add( "2020-07-30" );  // Thursday
        // Two periods from May lead to July; with the last two days of July listed as non-workdays
        // the expected date is the 24th.
        check( dates, "30.05.2020 00:00", "24.07.2020 00:00", true );

        // With base date within the period, offset should be ignored
        spec = spec.periods( 1 ).offset( 5, true );
        dates = new RecurringDates( new SimpleWorkdayModel(), spec );
        // Base at the start of July with the same non-workdays still yields the 24th of July.
        check( dates, "01.07.2020 00:00", "24.07.2020 00:00", true );

        // Check with weekend
        nonWorkdays.clear();
        spec = RecurringSpec.createEndOfMonth();
        dates = new RecurringDates( new SimpleWorkdayModel(), spec );
        check( dates, "01.07.2020 00:00", "31.07.2020 00:00", true );
        spec = spec.offset( 3, false );
        dates = new RecurringDates( new SimpleWorkdayModel(), spec );
        // Three calendar days back from the 31st gives the 28th, since nonWorkdays was cleared.
        check( dates, "01.07.2020 00:00", "28.07.2020 00:00", true );

    }



    @Test
    public void testEndOfMonth_WithoutStart() throws Exception {

        // Test END_OF_MONTH without start, while testing a workday
        RecurringSpec spec = RecurringSpec.createEndOfMonth();
        RecurringDates dates = new RecurringDates( new SimpleWorkdayModel(), spec );
        nonWorkdays.clear();
        // Excluding a base on the month's last day returns the last day of the next month.
        check( dates, "31.05.2020 00:00", "30.06.2020 00:00", false );
        check( dates, "31.05.2020 00:00", "31.05.2020 00:00", true );

        // Test with offset and no start
        spec = spec.periods( 1 ).offset( 5, false );
        dates = new RecurringDates( new SimpleWorkdayModel(), spec );
        // With a five-day offset the May occurrence is the 26th, and excluding it gives June 30
        // minus 5, the 25th.
        check( dates, "26.05.2020 00:00", "25.06.2020 00:00", false );
        check( dates, "26.05.2020 00:00", "26.05.2020 00:00", true );

        // Test END_OF_MONTH with multiple periods
        spec = spec.periods( 4 );
        dates = new RecurringDates( new SimpleWorkdayModel(), spec );
        check( dates, "14.05.2020 10:25", "26.05.2020 10:25", false );
        check( dates, "14.05.2020 10:25", "26.05.2020 10:25", true );
    }



    @Test
    public void testYearly() throws Exception {

        // Test YEARLY
        RecurringSpec spec = RecurringSpec.createYearly().date( 22, Month.June );
        RecurringDates dates = new RecurringDates( new SimpleWorkdayModel(), spec );
        check( dates, "07.05.2020 00:00", "22.06.2020 00:00", true );
        check( dates, "22.06.2020 00:00", "22.06.2020 00:00", true );
        // One day past the yearly date, the same date of the next year is returned.
        check( dates, "23.06.2020 00:00", "22.06.2021 00:00", true );

        // Test YEARLY with multiple periods
        spec = spec.periods( 3 );
        dates = new RecurringDates( new SimpleWorkdayModel(), spec );
        check( dates, "07.01.2020 00:00", "22.06.2020 00:00", true );
        // After the yearly date, three periods are added to the base year, giving three years
        // later.
        check( dates, "07.07.2020 00:00", "22.06.2023 00:00", true );
    }



    @Test
    public void testYearly_WithoutStart() throws Exception {

        // Test YEARLY
        RecurringSpec spec = RecurringSpec.createYearly().date( 22, Month.June );
        RecurringDates dates = new RecurringDates( new SimpleWorkdayModel(), spec );
        check( dates, "22.06.2020 00:00", "22.06.2021 00:00", false );
        check( dates, "22.06.2020 00:00", "22.06.2020 00:00", true );

        // Test YEARLY with multiple periods
        spec = spec.periods( 4 );
        dates = new RecurringDates( new SimpleWorkdayModel(), spec );
        // Excluding a base on the yearly date adds four years.
        check( dates, "22.06.2020 00:00", "22.06.2024 00:00", false );
        check( dates, "22.06.2020 00:00", "22.06.2020 00:00", true );
    }



    @Test
    public void testGetStartOfWeek() throws Exception {

        // Default Tests
        RecurringSpec spec = RecurringSpec.createWeekly().monday()
            .firstDayOfWeek( Weekday.MONDAY );
        RecurringDates dates = new RecurringDates( new SimpleWorkdayModel(), spec );
        DateTime start = dates.getStartOfWeek( new DateTime( "02.06.2020 00:00:00" ) );
        Assert.assertEquals( "01.06.2020", start.getDateString() );
        start = dates.getStartOfWeek( new DateTime( "01.06.2020 00:00:00" ) );
        Assert.assertEquals( "01.06.2020", start.getDateString() );
        start = dates.getStartOfWeek( new DateTime( "31.05.2020 00:00:00" ) );
        // With Monday as first day, a Sunday belongs to the week that began six days before.
        Assert.assertEquals( "25.05.2020", start.getDateString() );

        // Test Wednesday
        spec = spec.firstDayOfWeek( Weekday.WEDNESDAY );
        dates = new RecurringDates( new SimpleWorkdayModel(), spec );
        start = dates.getStartOfWeek( new DateTime( "31.05.2020 00:00:00" ) );
        // With Wednesday as first day, the Sunday maps back four days to the preceding Wednesday.
        Assert.assertEquals( "27.05.2020", start.getDateString() );
        start = dates.getStartOfWeek( new DateTime( "28.05.2020 00:00:00" ) );
        Assert.assertEquals( "27.05.2020", start.getDateString() );
        start = dates.getStartOfWeek( new DateTime( "27.05.2020 00:00:00" ) );
        Assert.assertEquals( "27.05.2020", start.getDateString() );
        start = dates.getStartOfWeek( new DateTime( "26.05.2020 00:00:00" ) );
        // A Tuesday is the last day of a Wednesday-based week, so its start is six days earlier.
        Assert.assertEquals( "20.05.2020", start.getDateString() );

    }



    private void check( RecurringDates dates,
                        String start,
                        String expected,
                        boolean includeStart ) throws Exception {

        // Inputs are given without seconds; appending ":00" matches the format DateTime parses,
        // and the expected value gets the same suffix to compare against getDateTimeString.
        DateTime d = dates.calculateNext( d( start + ":00" ), includeStart );
        Assert.assertEquals( expected + ":00", d.getDateTimeString() );

    }



    private DateTime d( String dateTimeString ) throws Exception {

        return new DateTime( dateTimeString );

    }



    @Test
    public void testDummy() {
    }

}
