/*
 * Computes the next occurrence of a recurring schedule after a given moment, and streams
 * successive occurrences through RecurringDatesIterator. calculateNext splits the start into
 * fields and lets a branch for each handled RecurringPeriod choose the target fields, then builds
 * the result from them. Month-based periods build a PureDate target and shift it by the spec's day
 * offset through addOffset, which asks the WorkdayModel only when that offset counts working days.
 * They move the target forward by the number of periods once the start is not before it.
 */
package com.cyteto.v20.util.time;

import com.cyteto.v20.common.Month;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.collections.StreamUtils;

import java.util.Calendar;
import java.util.stream.Stream;

public class RecurringDates {

    private final WorkdayModel workdayModel;
    private final RecurringSpec spec;


    /**
     * The fields are assigned before checkValidity, and a spec that fails the check aborts
     * construction.
     */
    public RecurringDates( WorkdayModel workdayModel, RecurringSpec spec ) throws RecurringDatesException {
        this.workdayModel = workdayModel;
        this.spec = spec;
        spec.checkValidity();
    }


    /**
     * Ermittelt das nächste Datum gemäß der Wiederholungsregel.
     *
     * @param start
     *      Beginn-Datum. Hierüber hinaus wird nach dem nächsten Datum gesucht.
     * @param includeStart
     *      Ob das Beginn-Datum selbst als Treffer zählen darf.
     * @return Das nächstmögliche Datum.
     */
    public DateTime calculateNext( DateTime start, boolean includeStart ) {

        // Hour and minute stay mutable because the weekly branch resets them while it scans later
        // days; any field a branch does not set keeps the start's value.
        int startMinute = start.get( Calendar.MINUTE );
        int startHour = start.get( Calendar.HOUR_OF_DAY );
        final int startDay = start.get( Calendar.DAY_OF_MONTH );
        final int startMonth = start.get( Calendar.MONTH );
        final int startYear = start.get( Calendar.YEAR );
        int nextMinute = startMinute;
        int nextHour = startHour;
        int nextDay = startDay;
        int nextMonth = startMonth;
        int nextYear = startYear;
        int numberOfPeriods = spec.getNumberOfPeriods();

        if ( spec.getPeriod() == RecurringPeriod.HOURLY ) {

            // Example: minute rule 15, one period: start 10:30 gives 30 < 15 false, so the hour
            // moves on and the result is 11:15; start 10:15 with includeStart is kept as 10:15.
            if ( !isLess( startMinute, spec.getMinuteOfHour(), includeStart ) ) {
                nextHour += numberOfPeriods;
            }
            nextMinute = spec.getMinuteOfHour();

        } else if ( spec.getPeriod() == RecurringPeriod.DAILY ) {

            // Example: rule 09:30, two periods: start 08:00 keeps the start day, while start 10:00
            // gives the day two days later at 09:30.
            if ( isLess(
                         new Time( startHour, startMinute, 0 ),
                         new Time( spec.getHourOfDay(), spec.getMinuteOfHour(), 0 ),
                         includeStart
                       ) ) {
                // Liegt die Startzeit vor der Uhrzeit der Regel, gilt noch der
                // Starttag selbst; es wird kein Zeitraum hinzugezählt.
                numberOfPeriods -= numberOfPeriods;
            }

            nextDay += numberOfPeriods;
            nextHour = spec.getHourOfDay();
            nextMinute = spec.getMinuteOfHour();

        } else if ( spec.getPeriod() == RecurringPeriod.WEEKLY ) {

            // The rule's time applies to whichever day is found; the loop scans one week at a
            // time, from the rule's first weekday, until a listed weekday qualifies.
            nextHour = spec.getHourOfDay();
            nextMinute = spec.getMinuteOfHour();
            boolean found = false;
            while ( !found ) {
                DateTime startOfWeek = getStartOfWeek( start );
                DateTime currentDay = new DateTime( startOfWeek );
                for ( int i = 0; i < 7 && !found; ++i ) {

                    // Days in the first week before the start's date are skipped; once a day has
                    // been examined, hour and minute drop to zero, so later days are compared from
                    // midnight.
                    if ( !new PureDate( currentDay ).before( new PureDate( start ) ) ) {

                        if ( spec.isWeekday( Weekday.getWeekdayForCalendarCode(

                            currentDay.get( Calendar.DAY_OF_WEEK )

                        ) ) && isLess(
                                       new Time( startHour, startMinute, 0 ),
                                       new Time( spec.getHourOfDay(), spec.getMinuteOfHour(), 0 ),
                                       includeStart ) ) {

                            nextDay = currentDay.get( Calendar.DAY_OF_MONTH );
                            nextMonth = currentDay.get( Calendar.MONTH );
                            nextYear = currentDay.get( Calendar.YEAR );
                            found = true;
                        }

                        startHour = 0;
                        startMinute = 0;
                        currentDay.setMidnight( false );
                    }

                    currentDay = new DateTime( currentDay );
                    currentDay.add( Calendar.DAY_OF_MONTH, 1 );
                }
                // When no day in this week matches, the scan jumps numberOfPeriods weeks past the
                // week's first day, so with two periods every other week is scanned.
                start = new DateTime( startOfWeek );
                start.add( Calendar.DAY_OF_MONTH, 7 * spec.getNumberOfPeriods() );
                start.setMidnight( false );
                startMinute = start.get( Calendar.MINUTE );
                startHour = start.get( Calendar.HOUR_OF_DAY );
            }

        } else if ( spec.getPeriod() == RecurringPeriod.DAY_OF_MONTH ) {

            // The target is the rule's day in the start's month; once the start has reached it,
            // only the month index is raised by numberOfPeriods, while day and year stay as set.
            PureDate startDate = new PureDate( start );
            PureDate specDate = new PureDate(
                start.get( Calendar.YEAR ),
                Month.forOrdinal( start.get( Calendar.MONTH ) ),
                spec.getDayOfMonth()
            );
            nextDay = spec.getDayOfMonth();
            if ( !isLess( startDate, specDate, includeStart ) ) {
                nextMonth += numberOfPeriods;
            }

        } else if ( spec.getPeriod() == RecurringPeriod.BEGIN_OF_MONTH ) {

            // The target is the 1st of the start's month shifted forward by the offset; with a
            // calendar-day offset of 2 it is the 3rd.
            PureDate startDate = new PureDate( start );
            PureDate specDate = new PureDate(
                start.get( Calendar.YEAR ),
                Month.forOrdinal( start.get( Calendar.MONTH ) ),
                1
            );
            specDate = addOffset( specDate, 1 );

            if ( !isLess( startDate, specDate, includeStart ) ) {
                specDate = specDate.addMonth( numberOfPeriods );
            }

            // The target is rebuilt from the 1st of its month, so the offset is counted over that
            // month's own days.
            specDate = specDate.setDay( 1 );
            specDate = addOffset( specDate, 1 );

            nextDay = specDate.getDay();
            nextMonth = specDate.getMonth().ordinal();
            nextYear = specDate.getYear();

        } else if ( spec.getPeriod() == RecurringPeriod.END_OF_MONTH ) {

            // The last day is the 1st plus one month minus one day, so a 30-day month gives its
            // 30th; the offset then counts backwards from there.
            PureDate startDate = new PureDate( start );
            PureDate specDate = new PureDate(
                start.get( Calendar.YEAR ),
                Month.forOrdinal(
                    start.get( Calendar.MONTH )
                ),
                1
            ).addMonth( 1 ).addDays( -1 );
            specDate = addOffset( specDate, -1 );

            if ( !isLess( startDate, specDate, includeStart ) ) {
                specDate = specDate.addMonth( numberOfPeriods );
            }

            // As for the start of the month, the last day is recomputed in the target month, so a
            // shorter or longer month gets its own last day.
            specDate = specDate.setDay( 1 ).addMonth( 1 ).addDays( -1 );
            specDate = addOffset( specDate, -1 );

            nextDay = specDate.getDay();
            nextMonth = specDate.getMonth().ordinal();
            nextYear = specDate.getYear();

        } else if ( spec.getPeriod() == RecurringPeriod.YEARLY ) {

            PureDate startDate = new PureDate( start );
            // The rule's month and day are placed in the start's year; once the start has reached
            // that date it moves on by numberOfPeriods years.
            PureDate specDate = new PureDate( start.get( Calendar.YEAR ), spec.getMonthOfYear(), spec.getDayOfMonth() );

            if ( !isLess( startDate, specDate, includeStart ) ) {
                specDate = specDate.addYear( numberOfPeriods );
            }

            nextDay = specDate.getDay();
            nextMonth = specDate.getMonth().ordinal();
            nextYear = specDate.getYear();

        }

        // Seconds and milliseconds of the result are always zero.
        return new DateTime( nextYear, nextMonth, nextDay, nextHour, nextMinute, 0, 0 );
    }


    /**
     * True when b comes before a, or when they are equal and includeSelf is set; in every call
     * here, b is the start value and a is the rule's value.
     */
    private <T> boolean isLess( Comparable<T> b, T a, boolean includeSelf ) {
        int comp = b.compareTo( a );
        if ( includeSelf ) {
            return comp <= 0;
        }
        return comp < 0;
    }


    private boolean isLess( int b, int a, boolean includeSelf ) {
        return includeSelf ? b <= a : b < a;
    }


    /**
     * Counts daysOffset days while stepping one day at a time in the direction of step, examining
     * the date itself first. In working-day mode only workdays are counted: with offset 1, if the
     * 1st and 2nd are not workdays and the 3rd is, the result is the 4th. An offset of zero
     * returns the date unchanged.
     */
    private PureDate addOffset( PureDate specDate, int step ) {
        int daysOffset = spec.getDaysOffset();
        while ( daysOffset > 0 ) {
            if ( !spec.isOffsetIsInWorkingDays() || workdayModel.isWorkday( specDate ) ) {
                --daysOffset;
            }
            specDate = specDate.addDays( step );
        }
        return specDate;
    }


    /**
     * Liefert den Starttag der Woche zu dem Datum.
     *
     * @param day
     *      Datum, zu dem der Starttag der Woche gefunden werden soll.
     * @return
     *      Erster Tag der Woche gemäß der Regel.
     */
    protected DateTime getStartOfWeek( DateTime day ) {

        // Steps back one day at a time on a new DateTime until the rule's first weekday; a day
        // already on it is returned as it is.
        while ( day.get( Calendar.DAY_OF_WEEK ) != spec.getFirstDayOfWeek().getCalendarCode() ) {
            day = new DateTime( day );
            day.add( Calendar.DAY_OF_MONTH, -1 );
        }

        return day;
    }


    /**
     * Streams the occurrences from start that do not lie after end.
     */
    public Stream<DateTime> calculateAll( DateTime start, DateTime end ) throws RecurringDatesException {
        return StreamUtils.simpleStream( new RecurringDatesIterator( this, start, end ) );
    }


    /**
     * Streams at most previewPeriods occurrences from start.
     */
    public Stream<DateTime> calculateAll( DateTime start, int previewPeriods ) {
        return StreamUtils.simpleStream( new RecurringDatesIterator( this, start, previewPeriods ) );
    }


}
