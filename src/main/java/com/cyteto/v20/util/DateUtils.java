package com.cyteto.v20.util;

import com.cyteto.v20.J;
import com.cyteto.v20.application.LocalTime;
import com.cyteto.v20.application.SystemConfig;
import com.cyteto.v20.application.impl.DefaultSystemConfig;
import com.cyteto.v20.common.constants.NamedPeriod;
import com.cyteto.v20.common.constants.QuickPeriod;
import com.cyteto.v20.common.constants.TimeInterval;
import com.cyteto.v20.common.constants.WeekOfMonth;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.locale.Weekday;
import com.cyteto.v20.util.range.Range;
import com.cyteto.v20.util.range.SimpleRange;
import com.cyteto.v20.util.text.HalfYearlyDateFormat;
import com.cyteto.v20.util.text.QuarterlyDateFormat;
import com.cyteto.v20.util.text.WeeklyDateFormat;
import com.cyteto.v20.util.time.DateIterator;
import com.cyteto.v20.util.time.Dates;
import com.cyteto.v20.util.time.LocalDateIterator;
import com.cyteto.v20.util.time.PersonDayTime;
import com.cyteto.v20.util.time.PureDate;

import java.sql.Time;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang3.time.DurationFormatUtils;

public class DateUtils implements DateUtilsConstants {

  /**
   * 60 minutes × 60 seconds × 1000 ms = 3,600,000; getHours(long) divides by it.
   */
  public final static long MILLIS_IN_HOUR = 3600000L;
  /**
   * 24 × 3,600,000 = 86,400,000; sameDayOrNext(Date, Date) uses it as the largest allowed gap
   * between two truncated days.
   */
  public final static long MILLIS_IN_DAY = 86400000L;

  /**
   * Maps period names to legacy byte codes for createPeriod(String, ...). Several names share one
   * code (ActualYear and ThisYear both give 1, ActualQuartal and ActualQuarter both give 3), so
   * they resolve to the same NamedPeriod. Every code stored here needs a matching branch in
   * old2newNamedPeriod, or resolving that name throws there. The constructor already receives the
   * ActualMonth/4 pair, which the static block registers again.
   */
  public static Constants namedPeriods = new Constants( "ActualMonth", (byte) 4 );

  static {
    // Runs once at class load, so the table is complete before any createPeriod(String, ...) call
    // can read it.
    namedPeriods.add( "ActualYear", (byte) 1 );
    namedPeriods.add( "ActualYearUntilLastMonthEnd", (byte) 29 );
    namedPeriods.add( "ActualHalfYear", (byte) 2 );
    namedPeriods.add( "ActualQuartal", (byte) 3 );
    namedPeriods.add( "ActualQuarter", (byte) 3 );
    namedPeriods.add( "ActualMonth", (byte) 4 );
    namedPeriods.add( "ActualWeek", (byte) 5 );
    namedPeriods.add( "ActualCalendarMonth", (byte) 30 );
    namedPeriods.add( "ActualCalendarWeek", (byte) 31 );
    namedPeriods.add( "LastYear", (byte) 6 );
    namedPeriods.add( "LastHalfYear", (byte) 7 );
    namedPeriods.add( "LastQuartal", (byte) 8 );
    namedPeriods.add( "LastQuarter", (byte) 8 );
    namedPeriods.add( "LastMonth", (byte) 9 );
    namedPeriods.add( "LastWeek", (byte) 10 );
    namedPeriods.add( "LastCalendarYear", (byte) 11 );
    namedPeriods.add( "LastCalendarMonth", (byte) 12 );
    namedPeriods.add( "LastCalendarWeek", (byte) 13 );
    namedPeriods.add( "NextYear", (byte) 14 );
    namedPeriods.add( "NextHalfYear", (byte) 15 );
    namedPeriods.add( "NextQuartal", (byte) 16 );
    namedPeriods.add( "NextQuarter", (byte) 16 );
    namedPeriods.add( "NextMonth", (byte) 17 );
    namedPeriods.add( "NextThreeMonths", (byte) 28 );
    namedPeriods.add( "NextSixMonths", (byte) 34 );
    namedPeriods.add( "NextWeek", (byte) 18 );
    namedPeriods.add( "NextCalendarYear", (byte) 19 );
    namedPeriods.add( "NextCalendarMonth", (byte) 20 );
    namedPeriods.add( "NextCalendarWeek", (byte) 21 );
    namedPeriods.add( "Today", (byte) 22 );
    namedPeriods.add( "Yesterday", (byte) 24 );
    namedPeriods.add( "UntilYesterday", (byte) 25 );
    namedPeriods.add( "UntilNow", (byte) 23 );
    namedPeriods.add( "FromNow", (byte) 35 );
    namedPeriods.add( "LastNinetyDays", (byte) 26 );
    namedPeriods.add( "NextNinetyDays", (byte) 27 );
    namedPeriods.add( "LastSixtyDays", (byte) 32 );
    namedPeriods.add( "Last24Hours", (byte) 33 );
    namedPeriods.add( "Last2MonthsAndNext3Months", (byte) 36 );
    namedPeriods.add( "Last2CalMonthsAndNext3CalMonths", (byte) 58 );
    namedPeriods.add( "Last24CalMonthsAndNext60CalMonths", (byte) 71 );
    namedPeriods.add( "Last6MonthsAndNext3Months", (byte) 54 );
    namedPeriods.add( "ThisYear", (byte) 1 );
    namedPeriods.add( "ThisHalfyear", (byte) 2 );
    namedPeriods.add( "ThisQuarter", (byte) 3 );
    namedPeriods.add( "ThisMonth", (byte) 4 );
    namedPeriods.add( "ThisWeek", (byte) 5 );
    namedPeriods.add( "LastCalendarYearSecond", (byte) 37 );
    namedPeriods.add( "LastCalendarMonthSecond", (byte) 38 );
    namedPeriods.add( "LastCalendarWeekSecond", (byte) 39 );
    namedPeriods.add( "LastQuarterSecond", (byte) 40 );
    namedPeriods.add( "NextCalendarYearSecond", (byte) 41 );
    namedPeriods.add( "NextCalendarMonthSecond", (byte) 42 );
    namedPeriods.add( "NextCalendarWeekSecond", (byte) 43 );
    namedPeriods.add( "NextQuarterSecond", (byte) 44 );
    namedPeriods.add( "LastCalendarWeekBegin", (byte) 46 );
    namedPeriods.add( "LastCalendarWeekEnd", (byte) 47 );
    namedPeriods.add( "ActualCalendarWeekBegin", (byte) 48 );
    namedPeriods.add( "ActualCalendarWeekEnd", (byte) 49 );
    namedPeriods.add( "NextCalendarWeekBegin", (byte) 50 );
    namedPeriods.add( "NextCalendarWeekEnd", (byte) 51 );
    namedPeriods.add( "LastYearFullMonth", (byte) 52 );
    namedPeriods.add( "NextYearFullMonth", (byte) 53 );
    namedPeriods.add( "LastTertiary", (byte) 55 );
    namedPeriods.add( "ThisTertiary", (byte) 56 );
    namedPeriods.add( "NextTertiary", (byte) 57 );
    namedPeriods.add( "FixPeriod", (byte) 45 );
    namedPeriods.add( "FixedUntilYesterday", (byte) 75 );
    namedPeriods.add( "ThisMonthUntilToday", (byte) 59 );
    namedPeriods.add( "ThisMonthUntilYesterday", (byte) 72 );
    namedPeriods.add( "ThisMonthAndNext2Months", (byte) 60 );
    namedPeriods.add( "ThisMonthUntilEndOfYear", (byte) 61 );
    namedPeriods.add( "LastYearUntilLastMonthEnd", (byte) 62 );
    namedPeriods.add( "LastYearUntilLastMonthEnd2", (byte) 73 );
    namedPeriods.add( "ThisCalendarMonthAndLast2Months", (byte) 63 );
    namedPeriods.add( "ThisCalendarMonthAndLast6Months", (byte) 64 );
    namedPeriods.add( "ThisCalendarMonthAndLast12Months", (byte) 74 );
    namedPeriods.add( "ThisCalendarMonthAndNext3Months", (byte) 65 );
    namedPeriods.add( "ThisCalendarMonthAndNext6Months", (byte) 66 );
    namedPeriods.add( "ThisCalendarMonthAndNext12Months", (byte) 67 );
    namedPeriods.add( "FirstHalfYear", (byte) 68 );
    namedPeriods.add( "SecondHalfYear", (byte) 69 );
    namedPeriods.add( "YearToDate", (byte) 70 );
  }

  /**
   * Two-step translation: name to byte through namedPeriods, then byte to NamedPeriod through
   * old2newNamedPeriod; a byte with no branch there raises a RuntimeException.
   */
  public static TimePeriod createPeriod(String periodName, DateTime fixedStart, DateTime fixedEnd) {
    return createPeriod( namedPeriods.mapToByte( periodName ), fixedStart, fixedEnd );
  }

  public static TimePeriod createPeriod(byte period, DateTime fixedStart, DateTime fixedEnd) {
    // The reference is the current moment normalised with setMidnight(false); every relative
    // period below is measured from that value.
    DateTime today = new DateTime();
    today.setMidnight( false );
    return createPeriod( old2newNamedPeriod( period ), today, fixedStart, fixedEnd );
  }

  /**
   * Creates the time period of a quick period (year, quarter or month) in the given year.
   */
  public static TimePeriod createPeriod(QuickPeriod period, int year) {
    // Month index is 0-based as in Calendar, so this is January 1 of year; end starts as a
    // separate copy of the same day.
    DateTime start = new DateTime( year, 0, 1 );
    DateTime end = new DateTime( start );
    int month = 0;

    // YEAR returns at once with January 1 to December 31 and skips the shared month arithmetic
    // below.
    if ( period == QuickPeriod.YEAR ) {
      start.set( Calendar.MONTH, 0 );
      end.set( Calendar.MONTH, 11 );
      end.set( Calendar.DAY_OF_MONTH, 31 );
      return new TimePeriod( start, end );
    }
    else
    if ( period == QuickPeriod.QUARTER1 ) {
      month = 0;
    }
    else
    if ( period == QuickPeriod.QUARTER2 ) {
      month = 3;
    }
    else
    if ( period == QuickPeriod.QUARTER3 ) {
      month = 6;
    }
    else
    if ( period == QuickPeriod.QUARTER4 ) {
      month = 9;      
    }
    else {
      // Month constants choose a 0-based month; a value that matches none of them, including YEAR
      // handled above, leaves month at 0, so January is built.
      if ( period == QuickPeriod.M01_JANUARY ) {
        month = 0;
      }
      else
      if ( period == QuickPeriod.M02_FEBRUARY ) {
        month = 1;
      }
      else
      if ( period == QuickPeriod.M03_MARCH ) {
        month = 2;
      }
      else
      if ( period == QuickPeriod.M04_APRIL ) {
        month = 3;
      }
      else
      if ( period == QuickPeriod.M05_MAY ) {
        month = 4;
      }
      else
      if ( period == QuickPeriod.M06_JUNE ) {
        month = 5;
      }
      else
      if ( period == QuickPeriod.M07_JULY ) {
        month = 6;
      }
      else
      if ( period == QuickPeriod.M08_AUGUST ) {
        month = 7;
      }
      else
      if ( period == QuickPeriod.M09_SEPTEMBER ) {
        month = 8;
      }
      else
      if ( period == QuickPeriod.M10_OCTOBER ) {
        month = 9;
      }
      else
      if ( period == QuickPeriod.M11_NOVEMBER ) {
        month = 10;
      }
      else
      if ( period == QuickPeriod.M12_DECEMBER ) {
        month = 11;
      }
      
      // The end is the first of the following month minus one day, e.g. M02_FEBRUARY in a leap
      // year: March 1 minus one day gives February 29.
      start.set( Calendar.MONTH, month );
      // For December month + 1 is 12, which relies on the calendar rolling over to January of the
      // next year, so the minus-one-day step still lands on December 31.
      end.set( Calendar.MONTH, month + 1 );
      end.add( Calendar.DAY_OF_MONTH, -1 ); // last day of month
      return new TimePeriod( start, end );
    }
    
    // Only the four quarter constants reach this point, with month 0, 3, 6 or 9; e.g. QUARTER4
    // gives October 1 and, via month 12 rolling to January 1 of the next year, December 31.
    start.set( Calendar.MONTH, month );
    end.set( Calendar.MONTH, month + 3 );
    end.add( Calendar.DAY_OF_MONTH, -1 ); // last day of quarter

    return new TimePeriod( start, end );
  }

  /**
   * Returns information about the given named period. Use this
   * method to calculate the begin and end date of the actual quarter, actual month,
   * etc.
   * @param period
   * @param fixedStart
   * @param fixedEnd
   */
  public static TimePeriod createPeriod(NamedPeriod period, DateTime fixedStart, DateTime fixedEnd) {
    // Same "now, normalised by setMidnight(false)" reference as the byte variant, then delegates
    // to the reference-based overload.
    DateTime today = new DateTime();
    today.setMidnight( false );
    return createPeriod( period, today, fixedStart, fixedEnd );
  }

    /**
     * Returns information about the given named period. Use this
     * method to calculate the begin and end date of the actual quarter, actual month, ...
     * <p>
     * The diffrence between this and <code>createPeriod()</code> is the diffrent reference. Normaly
     * <code>createPeriod()</code> uses the current time (today) as reference for the calculation, but there may be
     * cases when you don't want to use today as reference.
     * <p>
     * Using the reference time allows create a period smaller then one day.
     *
     * @param period
     * @param reference     The reference time. You may also set the hour and minuten.
     * @param fixedStart
     * @param fixedEnd
     * @return
     */
  public static TimePeriod createPeriod(NamedPeriod period, DateTime reference, DateTime fixedStart, DateTime fixedEnd) {
    // Every branch assigns start and end as fresh DateTime copies, so changing the returned period
    // never alters reference or the fixed bounds. Only FIX_PERIOD can return null bounds, when the
    // matching fixed argument is null. Any period not matched by the chain, null included, ends in
    // the RuntimeException at the bottom.
    DateTime start = null;
    DateTime end = null;
    
    if ( period == NamedPeriod.FIX_PERIOD ) {
      // Only the date part of the fixed bounds is kept, via getLocalDate, so their time of day is
      // dropped; a null bound stays null.
      start = fixedStart == null ? null : new DateTime( fixedStart.getLocalDate() );
      end = fixedEnd == null ? null : new DateTime( fixedEnd.getLocalDate() );
    }
    else
    if ( period == NamedPeriod.FIX_UNTIL_YESTERDAY ) {
      
      start = fixedStart == null ? null : new DateTime( fixedStart.getLocalDate() );

      // Falls back to the configured begin (see getBeginOf) when there is no fixed start or when
      // the reference lies before the fixed start.
      if ( start == null || reference.compareTo( start ) < 0 ) {
        // use default
        SystemConfig systemConfig = DefaultSystemConfig.getInstance();
        int beginOfWhat = systemConfig.getBeginOfPeriodUntilNow();
        start = getBeginOf( beginOfWhat, reference );    
      }
      
      // End is always the day before the reference, whichever way the start was chosen.
      end = new DateTime( reference );
      end.add( Calendar.DAY_OF_MONTH, -1 );
      // until yesterday    
    }
    else 
    if ( period == NamedPeriod.THIS_WEEK ) {
      // Monday is DAY_OF_WEEK 2 and Sunday 1. Setting DAY_OF_WEEK stays inside the calendar's
      // current week, so Sunday can land before Monday; the compare then pushes end one week
      // forward, giving Monday through the following Sunday.
      start = new DateTime( reference );
      end = new DateTime( reference );
      start.set( Calendar.DAY_OF_WEEK, 2 );
      end.set( Calendar.DAY_OF_WEEK, 1 );
      if ( end.compare( start ) < 0 ) {
        end.add( Calendar.WEEK_OF_YEAR, 1 );
      }
    }
    else 
    if ( period == NamedPeriod.LAST_WEEK ) {
      // Rolling week: from six days before the reference through the reference, seven days
      // inclusive, e.g. Wednesday the 10th gives Thursday the 4th to Wednesday the 10th.
      start = new DateTime( reference );
      end = new DateTime( reference );
      start.add( Calendar.WEEK_OF_YEAR, -1 );
      start.add( Calendar.DAY_OF_MONTH, 1 );
    }
    else 
    if ( period == NamedPeriod.LAST_CALENDAR_WEEK ) {
      // Builds this calendar week exactly as THIS_WEEK does, then shifts both bounds back one
      // week.
      start = new DateTime( reference );
      end = new DateTime( reference );
      start.set( Calendar.DAY_OF_WEEK, 2 );
      end.set( Calendar.DAY_OF_WEEK, 1 );
      if ( end.compare( start ) < 0 ) {
        end.add( Calendar.WEEK_OF_YEAR, 1 );
      }
      start.add( Calendar.WEEK_OF_YEAR, -1 );
      end.add( Calendar.WEEK_OF_YEAR, -1 );
    }
    else 
    if ( period == NamedPeriod.THIS_CALENDAR_WEEK ) {
      start = new DateTime( reference );
      end = new DateTime( reference );
      start.set( Calendar.DAY_OF_WEEK, 2 );
      end.set( Calendar.DAY_OF_WEEK, 1 );
      if ( end.compare( start ) < 0 ) {
        end.add( Calendar.WEEK_OF_YEAR, 1 );
      }
    }
    else 
    if ( period == NamedPeriod.NEXT_WEEK ) {
      // Rolling seven days forward, e.g. Monday the 1st gives Monday the 1st to Sunday the 7th.
      start = new DateTime( reference );
      end = new DateTime( reference );
      end.add( Calendar.WEEK_OF_YEAR, 1 );
      end.add( Calendar.DAY_OF_MONTH, -1 );
    }
    else 
    if ( period == NamedPeriod.NEXT_CALENDAR_WEEK ) {
      // Builds this calendar week, then shifts both bounds forward one week.
      start = new DateTime( reference );
      end = new DateTime( reference );
      start.set( Calendar.DAY_OF_WEEK, 2 );
      end.set( Calendar.DAY_OF_WEEK, 1 );
      if ( end.compare( start ) < 0 ) {
        end.add( Calendar.WEEK_OF_YEAR, 1 );
      }
      start.add( Calendar.WEEK_OF_YEAR, 1 );
      end.add( Calendar.WEEK_OF_YEAR, 1 );
    }
    else 
    if ( period == NamedPeriod.THIS_MONTH ) {
      // First of the month plus one month minus one day, e.g. a reference of February 17 in a
      // non-leap year gives February 1 to 28.
      start = new DateTime( reference );
      start.set( Calendar.DAY_OF_MONTH, 1 ); // first day of this month
      end = new DateTime( start );
      end.add( Calendar.MONTH, 1 );
      end.add( Calendar.DAY_OF_YEAR, -1 ); // last day of month
    }
    else 
    if ( period == NamedPeriod.LAST_MONTH ) {
      // Rolling month ending on the reference, e.g. March 15 gives February 16 to March 15.
      start = new DateTime( reference );
      end = new DateTime( reference );
      start.add( Calendar.MONTH, -1 );
      start.add( Calendar.DAY_OF_MONTH, 1 );
    }
    else 
    if ( period == NamedPeriod.LAST_CALENDAR_MONTH ) {
      // The +1 and -1 month steps cancel, so end becomes the first of this month minus one day,
      // the last day of the previous month; start then moves back one month, e.g. March 10 gives
      // February 1 to February 28 or 29.
      start = new DateTime( reference );
      start.set( Calendar.DAY_OF_MONTH, 1 ); // first day of this month
      end = new DateTime( start );
      end.add( Calendar.MONTH, 1 );
      end.add( Calendar.MONTH, -1 );
      end.add( Calendar.DAY_OF_YEAR, -1 ); // last day of month
      start.add( Calendar.MONTH, -1 );
    }
    else
    if ( period == NamedPeriod.THIS_CALENDAR_MONTH ) {
      // Identical to THIS_MONTH; both named periods yield the current calendar month.
      start = new DateTime( reference );
      start.set( Calendar.DAY_OF_MONTH, 1 ); // first day of this month
      end = new DateTime( start );
      end.add( Calendar.MONTH, 1 );
      end.add( Calendar.DAY_OF_YEAR, -1 ); // last day of month    	
    }
    else 
    if ( period == NamedPeriod.NEXT_MONTH ) {
      // Rolling month starting at the reference, e.g. March 10 gives March 10 to April 9.
      start = new DateTime( reference );
      end = new DateTime( reference );
      end.add( Calendar.MONTH, 1 );
      end.add( Calendar.DAY_OF_MONTH, -1 );
    }
    else 
    if ( period == NamedPeriod.NEXT_THREE_MONTHS ) {
      // Same scheme over three months, e.g. March 10 gives March 10 to June 9.
      start = new DateTime( reference );
      end = new DateTime( reference );
      end.add( Calendar.MONTH, 3 );
      end.add( Calendar.DAY_OF_MONTH, -1 );
    }
    else 
    if ( period == NamedPeriod.NEXT_SIX_MONTHS ) {
      // Same scheme over six months, e.g. March 10 gives March 10 to September 9.
      start = new DateTime( reference );
      end = new DateTime( reference );
      end.add( Calendar.MONTH, 6 );
      end.add( Calendar.DAY_OF_MONTH, -1 );
    }
    else 
    if ( period == NamedPeriod.NEXT_CALENDAR_MONTH ) {
      // End is the first of this month plus two months minus one day, the last day of next month;
      // start then moves to the first of next month, e.g. March 10 gives April 1 to April 30.
      start = new DateTime( reference );
      start.set( Calendar.DAY_OF_MONTH, 1 ); // first day of this month
      end = new DateTime( start );
      end.add( Calendar.MONTH, 1 );
      end.add( Calendar.MONTH, 1 );
      end.add( Calendar.DAY_OF_YEAR, -1 ); // last day of month
      start.add( Calendar.MONTH, 1 );
    }
    else 
    if ( period == NamedPeriod.THIS_YEAR ) {
      // DAY_OF_YEAR 1 gives January 1; one year on minus one day gives December 31.
      start = new DateTime( reference );
      start.set( Calendar.DAY_OF_YEAR, 1 ); // first day of year
      end = new DateTime( start );
      end.add( Calendar.YEAR, 1 );
      end.add( Calendar.DAY_OF_MONTH, -1 ); // last day of year
    }
    else
    if ( period == NamedPeriod.THIS_YEAR_UNTIL_LAST_MONTH_END ) {
    	    
      // January 1 through the last day of the previous month. In January that previous month is
      // December of the prior year, so start also moves back a year and the whole prior year is
      // returned: January 20 of year Y gives January 1 to December 31 of Y-1, while May 20 of Y
      // gives January 1 to April 30 of Y.
      start = new DateTime( reference );
      end = new DateTime( reference );

      if ( reference.get( Calendar.MONTH ) == 0 ) { // january
        start.add( Calendar.YEAR, -1 );  
      }
      start.set( Calendar.DAY_OF_YEAR, 1 ); // first day of year
      end.set( Calendar.DAY_OF_MONTH, 1 ); // first day of actual month
      end.add( Calendar.DAY_OF_MONTH, -1 ); // last day of last month
    }
    else 
    if ( period == NamedPeriod.LAST_YEAR ) {
      // Rolling year ending on the reference, e.g. March 10 of year Y gives March 11 of Y-1 to
      // March 10 of Y.
      start = new DateTime( reference );
      end = new DateTime( reference );
      start.add( Calendar.YEAR, -1 );
      start.add( Calendar.DAY_OF_MONTH, 1 );
    }
    else 
    if ( period == NamedPeriod.LAST_CALENDAR_YEAR ) {
      // Builds this calendar year's bounds, then shifts both back one year.
      start = new DateTime( reference );
      start.set( Calendar.DAY_OF_YEAR, 1 ); // first day of year
      end = new DateTime( start );
      end.add( Calendar.YEAR, 1 );
      end.add( Calendar.DAY_OF_MONTH, -1 ); // last day of year
      end.add( Calendar.YEAR, -1 );
      start.add( Calendar.YEAR, -1 );
    }
    else 
    if ( period == NamedPeriod.LAST_YEAR_FULL_MONTH ) {
      // Twelve whole months before the reference month, e.g. March 10 of year Y gives March 1 of
      // Y-1 to the last day of February of Y.
      start = getFirstOfMonth( reference, 0 );
      start.add( Calendar.YEAR, -1 );
      end = getLastOfMonth( reference, -1 );
    }
    else 
    if ( period == NamedPeriod.NEXT_YEAR ) {
      // Rolling year starting at the reference, e.g. March 10 of Y gives March 10 of Y to March 9
      // of Y+1.
      start = new DateTime( reference );
      end = new DateTime( reference );
      end.add( Calendar.YEAR, 1 );
      end.add( Calendar.DAY_OF_MONTH, -1 );
    }
    else 
    if ( period == NamedPeriod.NEXT_CALENDAR_YEAR ) {
      // Builds this calendar year's bounds, then shifts both forward one year.
      start = new DateTime( reference );
      start.set( Calendar.DAY_OF_YEAR, 1 ); // first day of year
      end = new DateTime( start );
      end.add( Calendar.YEAR, 1 );
      end.add( Calendar.DAY_OF_MONTH, -1 ); // last day of year
      end.add( Calendar.YEAR, 1 );
      start.add( Calendar.YEAR, 1 );
    }
    else 
    if ( period == NamedPeriod.NEXT_YEAR_FULL_MONTH ) {
      // Twelve whole months after the reference month, e.g. March 10 of Y gives April 1 of Y to
      // March 31 of Y+1.
      start = getFirstOfMonth( reference, 1 );
      end = getLastOfMonth( reference, 0 );
      end.add( Calendar.YEAR, 1 );
    }
    else 
    if ( period == NamedPeriod.THIS_QUARTER ) {
      // Steps back month by month until a quarter-start month (0, 3, 6 or 9), at most two steps,
      // then adds three months and subtracts a day, e.g. August 17 gives July 1 to September 30.
      start = new DateTime( reference );
      start.set( Calendar.DAY_OF_MONTH, 1 );
      while ( ! ( start.get( Calendar.MONTH ) == 0 || start.get( Calendar.MONTH ) == 3 || start.get( Calendar.MONTH ) == 6 || start.get( Calendar.MONTH ) == 9 ) ) {
        start.add( Calendar.MONTH, -1 );
      }
      end = new DateTime( start );
      end.add( Calendar.MONTH, 3 ); 
      end.add( Calendar.DAY_OF_MONTH, -1 ); // last day of actual quarter
    }
    else 
    if ( period == NamedPeriod.LAST_QUARTER ) {
      // Same quarter start moved back three months, e.g. August 17 gives April 1 to June 30, and
      // February gives October 1 to December 31 of the prior year.
      start = new DateTime( reference );
      start.set( Calendar.DAY_OF_MONTH, 1 );
      while ( ! ( start.get( Calendar.MONTH ) == 0 || start.get( Calendar.MONTH ) == 3 || start.get( Calendar.MONTH ) == 6 || start.get( Calendar.MONTH ) == 9 ) ) {
        start.add( Calendar.MONTH, -1 );
      }
      start.add( Calendar.MONTH, -3 ); 
      end = new DateTime( start );
      end.add( Calendar.MONTH, 3 ); 
      end.add( Calendar.DAY_OF_MONTH, -1 ); // last day of last quarter
    }
    else 
    if ( period == NamedPeriod.NEXT_QUARTER ) {
      // Same quarter start moved forward three months, e.g. August 17 gives October 1 to December
      // 31.
      start = new DateTime( reference );
      start.set( Calendar.DAY_OF_MONTH, 1 );
      while ( ! ( start.get( Calendar.MONTH ) == 0 || start.get( Calendar.MONTH ) == 3 || start.get( Calendar.MONTH ) == 6 || start.get( Calendar.MONTH ) == 9 ) ) {
        start.add( Calendar.MONTH, -1 );
      }
      start.add( Calendar.MONTH, 3 );
      end = new DateTime( start ); 
      end.add( Calendar.MONTH, 3 ); 
      end.add( Calendar.DAY_OF_MONTH, -1 ); // last day of next quarter
    }
    else 
    if ( period == NamedPeriod.THIS_HALFYEAR ) {
      // Half years start in month 0 or 6, e.g. August 17 gives July 1 to December 31.
      start = new DateTime( reference );
      start.set( Calendar.DAY_OF_MONTH, 1 );
      while ( ! ( start.get( Calendar.MONTH ) == 0 || start.get( Calendar.MONTH ) == 6 ) ) {
        start.add( Calendar.MONTH, -1 );
      }
      end = new DateTime( start );
      end.add( Calendar.MONTH, 6 ); 
      end.add( Calendar.DAY_OF_MONTH, -1 ); // last day of actual half year
    }
    else 
    if ( period == NamedPeriod.LAST_HALFYEAR ) {
      // The half-year start moved back six months, e.g. August 17 gives January 1 to June 30.
      start = new DateTime( reference );
      start.set( Calendar.DAY_OF_MONTH, 1 );
      while ( ! ( start.get( Calendar.MONTH ) == 0 || start.get( Calendar.MONTH ) == 6 ) ) {
        start.add( Calendar.MONTH, -1 );
      }
      start.add( Calendar.MONTH, -6 ); 
      end = new DateTime( start );
      end.add( Calendar.MONTH, 6 ); 
      end.add( Calendar.DAY_OF_MONTH, -1 ); // last day of last half year
    }
    else 
    if ( period == NamedPeriod.NEXT_HALFYEAR ) {
      // The half-year start moved forward six months, e.g. August 17 gives January 1 to June 30 of
      // the next year.
      start = new DateTime( reference );
      start.set( Calendar.DAY_OF_MONTH, 1 );
      while ( ! ( start.get( Calendar.MONTH ) == 0 || start.get( Calendar.MONTH ) == 6 ) ) {
        start.add( Calendar.MONTH, -1 );
      }
      start.add( Calendar.MONTH, 6 );
      end = new DateTime( start ); 
      end.add( Calendar.MONTH, 6 ); 
      end.add( Calendar.DAY_OF_MONTH, -1 ); // last day of next half year
    }
    else 
    if ( period == NamedPeriod.TODAY ) {
      // Both bounds are separate copies of the reference, so the period is that one day with
      // whatever time of day the reference carries.
      start = new DateTime( reference );
      end = new DateTime( reference );
    }
    else 
    if ( period == NamedPeriod.YESTERDAY ) {
      // The day before the reference; end is copied from start so both hold the same moment.
      start = new DateTime( reference );
      start.add( Calendar.DAY_OF_MONTH, -1 );
      end = new DateTime( start );
    }
    else 
    if ( period == NamedPeriod.UNTIL_NOW || period == NamedPeriod.UNTIL_YESTERDAY ) {
      // Start comes from the configured begin kind passed through getBeginOf; end is the
      // reference, or the day before it for UNTIL_YESTERDAY.
      end = new DateTime( reference );
      
      {
        // use default
        SystemConfig systemConfig = DefaultSystemConfig.getInstance();
        int beginOfWhat = systemConfig.getBeginOfPeriodUntilNow();
        start = getBeginOf( beginOfWhat, reference );    
      }

      if ( period == NamedPeriod.UNTIL_YESTERDAY ) {
        end.add( Calendar.DAY_OF_MONTH, -1 );
      }    
    }
    else
    if ( period == NamedPeriod.FROM_NOW ) {
        // Open-ended forward period: the reference plus the configured number of years from
        // getAddYearFromNow.
        SystemConfig systemConfig = DefaultSystemConfig.getInstance();

        start = new DateTime( reference );
        end = new DateTime( start );
        end.add( Calendar.YEAR, systemConfig.getAddYearFromNow() );
    }
    else
    if ( period == NamedPeriod.LAST_NINETY_DAYS ) {
      // Start is end minus 90 days with no +1 day correction, so the period spans 91 calendar
      // days, e.g. March 31 of a non-leap year goes back to December 31.
      end = new DateTime( reference );
      start = new DateTime( end );
      start.add( Calendar.DAY_OF_MONTH, -90 );
    }
    else 
    if ( period == NamedPeriod.NEXT_NINETY_DAYS ) {
      // Likewise the reference through 90 days ahead, 91 days inclusive.
      start = new DateTime( reference );
      end = new DateTime( start );
      end.add( Calendar.DAY_OF_MONTH, 90 );
    }
    else 
    if ( period == NamedPeriod.LAST_SIXTY_DAYS ) {
      // End minus 60 days, 61 calendar days inclusive.
      end = new DateTime( reference );
      start = new DateTime( end );
      start.add( Calendar.DAY_OF_MONTH, -60 );
    }
    else 
    if ( period == NamedPeriod.LAST_24_HOURS ) {
      // Shifts by hours rather than days, so the result only differs from "yesterday to today"
      // when the reference carries a time of day.
      end = new DateTime( reference );
      start = new DateTime( end );
      start.add( Calendar.HOUR_OF_DAY, -24 );
    }
    else 
    if ( period == NamedPeriod.LAST_2_MONTHS_AND_NEXT_3_MONTHS ) {
      // Rolling window, e.g. March 10 gives January 11 to June 9.
      start = new DateTime( reference );
      end = new DateTime( reference );
      start.add( Calendar.MONTH, -2 );
      start.add( Calendar.DAY_OF_MONTH, 1 );
      end.add( Calendar.MONTH, 3 );
      end.add( Calendar.DAY_OF_MONTH, -1 );
    }
    else 
    if ( period == NamedPeriod.LAST_2_CAL_MONTHS_AND_NEXT_3_CAL_MONTHS ) {
      // Month steps run before setting day 1; this is safe because a shorter target month clamps
      // the day (March 31 minus one month gives February 28, then February 1). E.g. March 10 gives
      // February 1 to June 30.
      start = new DateTime( reference );
      end = new DateTime( reference );
      start.add( Calendar.MONTH, -1 );
      start.set( Calendar.DAY_OF_MONTH, 1 );
      end.add( Calendar.MONTH, 4 );
      end.set( Calendar.DAY_OF_MONTH, 1 );
      end.add( Calendar.DAY_OF_MONTH, -1 );
    }
    else 
    if ( period == NamedPeriod.LAST_24_CAL_MONTHS_AND_NEXT_60_CAL_MONTHS ) {
      // From the first day 24 months back to the last day 60 months ahead, e.g. March 10 of Y
      // gives March 1 of Y-2 to March 31 of Y+5.
      start = getFirstOfMonth( reference, -24 );
      end = getLastOfMonth( reference, 60 );
    }
    else 
    if ( period == NamedPeriod.LAST_6_MONTHS_AND_NEXT_3_MONTHS ) {
      // First of the month five months back to the last day of the third following month, e.g.
      // March 10 gives October 1 of the prior year to June 30.
      start = new DateTime( reference );
      end = new DateTime( reference );
      start.add( Calendar.MONTH, -5 );
      start.set( Calendar.DAY_OF_MONTH, 1 );
      end.add( Calendar.MONTH, 4 );
      end.set( Calendar.DAY_OF_MONTH, 1 );
      end.add( Calendar.DAY_OF_MONTH, -1 );
    }
    else 
    if ( period == NamedPeriod.LAST_CALENDAR_YEAR_SECOND ) {
      // The "SECOND" variants use offset ±2 on the helpers, skipping the adjacent period, e.g.
      // LAST_CALENDAR_MONTH_SECOND from March 10 gives January 1 to January 31.
      start = getFirstOfYear( reference, -2 );
      end = getLastOfYear( reference, -2 );
    }
    else 
    if ( period == NamedPeriod.LAST_CALENDAR_MONTH_SECOND ) {
      start = getFirstOfMonth( reference, -2 );
      end = getLastOfMonth( reference, -2 );
    }
    else 
    if ( period == NamedPeriod.LAST_CALENDAR_WEEK_SECOND ) {
      start = getFirstOfWeek( reference, -2 );
      end = getLastOfWeek( reference, -2 );
    }
    else 
    if ( period == NamedPeriod.LAST_QUARTER_SECOND ) {
      start = getFirstOfQuarter( reference, -2 );
      end = getLastOfQuarter( reference, -2 );
    }
    else 
    if ( period == NamedPeriod.NEXT_CALENDAR_YEAR_SECOND ) {
      start = getFirstOfYear( reference, 2 );
      end = getLastOfYear( reference, 2 );
    }
    else 
    if ( period == NamedPeriod.NEXT_CALENDAR_MONTH_SECOND ) {
      start = getFirstOfMonth( reference, 2 );
      end = getLastOfMonth( reference, 2 );
    }
    else 
    if ( period == NamedPeriod.NEXT_CALENDAR_WEEK_SECOND ) {
      start = getFirstOfWeek( reference, 2 );
      end = getLastOfWeek( reference, 2 );
    }
    else 
    if ( period == NamedPeriod.NEXT_QUARTER_SECOND ) {
      start = getFirstOfQuarter( reference, 2 );
      end = getLastOfQuarter( reference, 2 );
    }
    else 
    if ( period == NamedPeriod.LAST_WEEK_BEGIN || period == NamedPeriod.ACTUAL_WEEK_BEGIN || period == NamedPeriod.NEXT_WEEK_BEGIN ) {
      // Weeks defaults to -1 (last week) and is overridden for the actual and next variants; the
      // period starts on that week's Monday and extends the configured number of years.
      SystemConfig systemConfig = DefaultSystemConfig.getInstance();
      int weeks = -1;
      if ( period == NamedPeriod.ACTUAL_WEEK_BEGIN ) {
        weeks = 0;
      }
      else
      if ( period == NamedPeriod.NEXT_WEEK_BEGIN ) {
        weeks = 1;          
      }
      
      start = getFirstOfWeek( reference, weeks );
      end = new DateTime( start );
      end.add( Calendar.YEAR, systemConfig.getAddYearFromNow() );
    }
    else
    if ( period == NamedPeriod.LAST_WEEK_END || period == NamedPeriod.ACTUAL_WEEK_END || period == NamedPeriod.NEXT_WEEK_END ) {
      // Start is the configured begin; end is the Sunday that closes the last, actual or next
      // week, chosen by the same -1/0/1 offset scheme as the BEGIN variants.
      SystemConfig systemConfig = DefaultSystemConfig.getInstance();
      int beginOfWhat = systemConfig.getBeginOfPeriodUntilNow();
      start = getBeginOf( beginOfWhat, reference );
      int weeks = -1;
      if ( period == NamedPeriod.ACTUAL_WEEK_END ) {
        weeks = 0;
      }
      else
      if ( period == NamedPeriod.NEXT_WEEK_END ) {
        weeks = 1;          
      }
      
      end = getLastOfWeek( reference, weeks );
    }
    else
    if ( period == NamedPeriod.LAST_TERTIARY || period == NamedPeriod.THIS_TERTIARY || period == NamedPeriod.NEXT_TERTIARY ) {
      
      // Four-month blocks starting in month 0, 4 or 8. The start is walked back to the block
      // start, then moved by -4 or +4 months, e.g. June 17 gives May 1 to August 31 for THIS,
      // January 1 to April 30 for LAST and September 1 to December 31 for NEXT.
      start = new DateTime( reference );
      start.set( Calendar.DAY_OF_MONTH, 1 );
      
      while ( ! ( start.get( Calendar.MONTH ) == 0 || start.get( Calendar.MONTH ) == 4 || start.get( Calendar.MONTH ) == 8 ) ) {
        start.add( Calendar.MONTH, -1 );
      }
      
      int add = 0;
      if ( period == NamedPeriod.LAST_TERTIARY ) {
        add = -4;
      }
      else 
      if ( period == NamedPeriod.NEXT_TERTIARY ) {
        add = 4;
      }
      start.add( Calendar.MONTH, add );
      
      end = new DateTime( start ); 
      end.add( Calendar.MONTH, 4 ); 
      end.add( Calendar.DAY_OF_MONTH, -1 ); // last day of tertiary
    }
    else
    if ( period == NamedPeriod.FIX_PERIOD ) {
      // nothing to do
    }
    else
    if ( period == NamedPeriod.THIS_MONTH_UNTIL_TODAY ) {
      // First of the reference month through the reference day.
      start = getFirstOfMonth( reference, 0 );
      end = new DateTime( reference );
    }
    else
    if ( period == NamedPeriod.THIS_MONTH_UNTIL_YESTERDAY ) {
      // On the 1st the end stays on the reference day instead of stepping back, so the period
      // never ends before it starts.
      start = getFirstOfMonth( reference, 0 );
      end = new DateTime( reference );
      if ( end.get( Calendar.DAY_OF_MONTH ) > 1 ) {
        end.add( Calendar.DATE, -1 );
      }
    }
    else
    if ( period == NamedPeriod.THIS_MONTH_AND_NEXT_2_MONTHS ) {
      // E.g. March 10 gives March 1 to May 31.
      start = getFirstOfMonth( reference, 0 );
      end = getLastOfMonth( reference, 2 );
    }
    else
    if ( period == NamedPeriod.THIS_MONTH_UNTIL_END_OF_YEAR ) {
      // E.g. March 10 gives March 1 to December 31 of the same year.
      start = getFirstOfMonth( reference, 0 );
      end = getLastOfYear( reference, 0 );
    }
    else
    if ( period == NamedPeriod.LAST_YEAR_UNTIL_LAST_MONTH_END ) {

      // The start year comes from the JVM system property LastYearAsNumber parsed with
      // Value.toInt, not from the reference year; a built-in fallback text applies when the
      // property is unset.
      int lastYear = Value.toInt( System.getProperty( "LastYearAsNumber", "2020" ) );

      start = new DateTime( reference );
      start.set( Calendar.YEAR, lastYear );
      // In January the range reaches one year further back, matching the end, which is the last
      // day of the previous month.
      if ( reference.get( Calendar.MONTH ) == 0 ) { // january
        start.add( Calendar.YEAR, -1 );
      }
      start.set( Calendar.DAY_OF_YEAR, 1 ); // first day of year

      end = getLastOfMonth( reference, -1 );
    }
    else
    if ( period == NamedPeriod.LAST_YEAR_UNTIL_LAST_MONTH_END2 ) {
      // Same shape with the year taken from the reference minus one, e.g. May 20 of Y gives
      // January 1 of Y-1 to April 30 of Y, and January 20 of Y gives January 1 of Y-2 to December
      // 31 of Y-1.
      start = new DateTime( reference );
      start.add( Calendar.YEAR, -1 );
      if ( reference.get( Calendar.MONTH ) == 0 ) { // january
        start.add( Calendar.YEAR, -1 );
      }
      start.set( Calendar.DAY_OF_YEAR, 1 ); // first day of year

      end = getLastOfMonth( reference, -1 );
    }
    else
    if ( period == NamedPeriod.THIS_CALENDAR_MONTH_AND_LAST_2_MONTHS ) {
      // E.g. March 10 gives January 1 to March 31, three calendar months.
      start = getFirstOfMonth( reference, -2 );
      end = getLastOfMonth( reference, 0 );
    }
    else
    if ( period == NamedPeriod.THIS_CALENDAR_MONTH_AND_LAST_6_MONTHS ) {
      // E.g. March 10 gives September 1 of the prior year to March 31, seven calendar months.
      start = getFirstOfMonth( reference, -6 );
      end = getLastOfMonth( reference, 0 );
    }
    else
    if ( period == NamedPeriod.THIS_CALENDAR_MONTH_AND_LAST_12_MONTHS ) {
      // E.g. March 10 of Y gives March 1 of Y-1 to March 31 of Y, thirteen calendar months.
      start = getFirstOfMonth( reference, -12 );
      end = getLastOfMonth( reference, 0 );
    }
    else
    if ( period == NamedPeriod.THIS_CALENDAR_MONTH_AND_NEXT_3_MONTHS ) {
      // E.g. March 10 gives March 1 to June 30.
      start = getFirstOfMonth( reference, 0 );
      end = getLastOfMonth( reference, 3 );
    }
    else
    if ( period == NamedPeriod.THIS_CALENDAR_MONTH_AND_NEXT_6_MONTHS ) {
      // E.g. March 10 gives March 1 to September 30.
      start = getFirstOfMonth( reference, 0 );
      end = getLastOfMonth( reference, 6 );
    }
    else
    if ( period == NamedPeriod.THIS_CALENDAR_MONTH_AND_NEXT_12_MONTHS ) {
      // E.g. March 10 of Y gives March 1 of Y to March 31 of Y+1.
      start = getFirstOfMonth( reference, 0 );
      end = getLastOfMonth( reference, 12 );
    }
    else
    if ( period == NamedPeriod.FIRST_HALFYEAR ) {
      // January 1, then the last day of the month five months later, June 30.
      start = getFirstOfYear( reference, 0 );
      end = getLastOfMonth( start, 5 );
    }
    else
    if ( period == NamedPeriod.SECOND_HALFYEAR ) {
      // December 31, then the first of the month five months earlier, July 1.
      end = getLastOfYear( reference, 0 );
      start = getFirstOfMonth( end, -5 );
    }
    else
    if ( period == NamedPeriod.YEAR_TO_DATE ) {
      // January 1 through the reference day.
      start = getFirstOfYear( reference, 0 );
      end = new DateTime( reference );
    }
    else {
      // Reached for a null period and for any NamedPeriod without a branch above.
      throw new RuntimeException( "Period '"+period+"' is not a valid period constant." );
    }

    return new TimePeriod( start, end );
  }
  
  /**
  * Returns the maximum date of date1 and date2. null value is
  * allowed. If both values are null, the method also returns null. If only
  * one parameter is null, the method returns the other parameter.
  */
  public static Date getMax( Date date1, Date date2 ) {
    // Unused slots are passed as null; nulls are skipped by the four-argument version.
    return getMax( date1, date2, null, null );
  }

  /**
  * Returns the maximum date of date1, date2 and date3. null value is
  * allowed.
  */
  public static Date getMax( Date date1, Date date2, Date date3 ) {
    return getMax( date1, date2, date3, null );
  }

  /**
  * Returns the maximum date of date1, date2, date3 and date4. null value is
  * allowed.
  */
  public static Date getMax( Date date1, Date date2, Date date3, Date date4 ) {
    // Folds left to right: a null result takes the next argument, otherwise a later argument
    // replaces it only when strictly after. On ties the earlier argument's instance is kept, and
    // one of the passed objects is returned, not a new Date.
    Date result = null;
    
    result = date1;
    if ( result == null ) {
      result = date2;
    }
    else 
    if ( date2 != null ) {
      if ( date2.after( result ) ) {
        result = date2;
      }
    }
    
    if ( result == null ) {
      result = date3;
    }
    else 
    if ( date3 != null ) {
      if ( date3.after( result ) ) {
        result = date3;
      }
    }

    if ( result == null ) {
      result = date4;
    }
    else 
    if ( date4 != null ) {
      if ( date4.after( result ) ) {
        result = date4;
      }
    }
    
    return result;
  }

  /**
   * Returns the minimum date of date1 and date2. null value is
   * allowed. If both values are null, the method also returns null. If only
   * one parameter is null, the method returns the other parameter.
   */
  public static Date getMin( Date date1, Date date2 ) {
    // Delegates with null padding, like getMax.
    return getMin( date1, date2, null, null );
  }
  
  /**
   * A null side yields the other; when both are equal date1 is returned.
   */
  public static LocalDate getMin( LocalDate date1, LocalDate date2 ) {
    if (date1 == null) {
      return date2;
    }
    if (date2 == null) {
      return date1;
    }
    if (date2.isBefore( date1 )) {
      return date2;
    }
    else {
      return date1;
    }
  }

  /**
   * A null side yields the other; when both are equal date2 is returned, because only a strictly
   * later date1 wins.
   */
  public static LocalDate getMax( LocalDate date1, LocalDate date2 ) {
    if (date1 == null) {
      return date2;
    }
    if (date2 == null) {
      return date1;
    }
    if (date1.isAfter( date2 )) {
      return date1;
    }
    else {
      return date2;
    }
  }
  
  /**
  * Returns the minimum date of date1, date2 and date3. null value is
  * allowed.
  */
  public static Date getMin( Date date1, Date date2, Date date3 ) {
    // Null padding for the unused fourth slot.
    return getMin( date1, date2, date3, null );
  }
  
  /**
  * Returns the minimum date of date1, date2, date3 and date4. null value is
  * allowed.
  */
  public static Date getMin( Date date1, Date date2, Date date3, Date date4 ) {
    // Mirror of the four-argument getMax using before(); on ties the earlier argument is kept.
    Date result = null;
    
    result = date1;
    if ( result == null ) {
      result = date2;
    }
    else 
    if ( date2 != null ) {
      if ( date2.before( result ) ) {
        result = date2;
      }
    }
    
    if ( result == null ) {
      result = date3;
    }
    else 
    if ( date3 != null ) {
      if ( date3.before( result ) ) {
        result = date3;
      }
    }

    if ( result == null ) {
      result = date4;
    }
    else 
    if ( date4 != null ) {
      if ( date4.before( result ) ) {
        result = date4;
      }
    }
    
    return result;
  }
  
  public static Iterator<Date> iterator( Date start, Date end ) {
    // Steps one Calendar.DATE at a time from start toward end; the inclusiveness of end is decided
    // by DateIterator.
    return new DateIterator( start, end, Calendar.DATE, 1 );
  }
  
  public static Iterator<LocalDate> iterator( LocalDate start, LocalDate end ) {
    // LocalDate counterpart stepping one DAY.
    return new LocalDateIterator( start, end, LocalDateIterator.Period.DAY, 1 );
  }

  /**
   * period is a Calendar field constant and step its increment, e.g. Calendar.MONTH with 3 for
   * quarterly steps.
   */
  public static Iterator<Date> iterator( Date start, Date end, int period, int step ) {
    return new DateIterator( start, end, period, step );
  }
  
  public static Iterator<LocalDate> iterator( LocalDate start, LocalDate end, LocalDateIterator.Period period, int step ) {
    return new LocalDateIterator( start, end, period, step );
  }

  public static Iterable<Date> dates( Date start, Date end ) {
    // Iterable wrappers over the same stepping, so callers can use for-each loops.
    return new Dates( start, end, Calendar.DATE, 1 );    
  }
  
  public static Iterable<Date> dates( Date start, Date end, int period, int step ) {
    return new Dates( start, end, period, step );    
  }

  /**
   * Creates time intervals between <code>start</code> and 
   * <code>end</code> with the given <code>interval</code> size. For example 
   * if <code>start</code> and <code>end</code> are the first and last date
   * of this year, and <code>interval</code> is monthly, then the methods
   * returns 12 time intervals with the first days and last days of the 
   * months.
   * <p>
   * If <code>start</code> is not the first day of an interval, then the first
   * interval starts at <code>start</code>.   
   * <p>
   * If <code>end</code> is not the last day of an interval, then the last
   * interval ends at <code>end</code>.   
   * <p>
   * You should be aware that the number of intervals returned may be higher 
   * then the number of months between <code>start</code> and 
   * <code>end</code>. For example if <code>start</code> and end</code> are
   * the first and the last day of this year and <code>interval</code> is 
   * monthly, then this method returns 12 intervals. This is correct and the 
   * number of months between <code>start</code> and 
   * <code>end</code> is 11.
   */
  public static List<TimePeriod> createIntervals( Date start, Date end, TimeInterval interval ) {
    // Each round finds the whole interval containing current, clips it to start and end, stores
    // it, and moves current to the day after the clipped end. E.g. January 15 to March 10,
    // MONTHLY, gives January 15–31, February 1–28 and March 1–10. When start is after end the list
    // stays empty.
    List<TimePeriod> result = new ArrayList<TimePeriod>();
    DateTime current = new DateTime( start );

    while ( ! current.getTime().after( end ) ) {
      TimePeriod currentInterval = findInterval( current.getTime(), interval );
      
      if ( currentInterval.getStart().getTime().before( start ) ) {
        currentInterval.setStart( new DateTime( start ) );
      }
      if ( currentInterval.getEnd().getTime().after( end ) ) {
        currentInterval.setEnd( new DateTime( end ) );
      }
      
      result.add( currentInterval );
      
      // Moving from the interval end, not from current, is what makes the loop advance by whole
      // intervals instead of single days.
      current = new DateTime( currentInterval.getEnd() );
      current.add( Calendar.DAY_OF_MONTH, 1 );
    }

    return result;
  }
  
  /**
   * Returns the whole interval for the given date. If the date is 17.01.2007
   * and interval is MONTHLY, 01.01.2007 to 31.01.2007 are returned.
   */
  public static TimePeriod findInterval( Date date, TimeInterval interval ) {
    
    // DAILY is a one-day period using the same Date for both bounds; every other interval maps to
    // the matching THIS_* named period with date as reference and no fixed bounds.
    if ( interval == TimeInterval.DAILY ) { // daily
      return new TimePeriod( date, date );
    }
    else {
      NamedPeriod period; 
      
      if ( interval == TimeInterval.WEEKLY ) { // weekly
        period = NamedPeriod.THIS_WEEK; 
      }
      else
      if ( interval == TimeInterval.MONTHLY ) { // monthly
        period = NamedPeriod.THIS_MONTH; 
      }
      else
      if ( interval == TimeInterval.QUARTERLY ) { // quarterly
        period = NamedPeriod.THIS_QUARTER; 
      }
      else
      if ( interval == TimeInterval.HALFYEARLY ) { // half yearly
        period = NamedPeriod.THIS_HALFYEAR; 
      }
      else
      if ( interval == TimeInterval.YEARLY ) { 
        period = NamedPeriod.THIS_YEAR; 
      }
      else {
        // Any interval without a mapping, null included, throws.
        throw new RuntimeException( "Invalid interval: '"+interval+"'" );
      }
      return DateUtils.createPeriod( period, new DateTime( date ), null, null );
    }
  }

  /**
   * Returns the interval before the interval starting or ending
   * at <code>date</code>. For example if date is 01.08.2007 and interval
   * YEARLY, then this method returns the year 2006, 01.01.2006 - 31.12.2006.
   * <p>
   * You may also pass the last day of january and interval MONTHLY. 
   *   
   * @param date One date of an interval.
   * @param interval
   * @return
   */
  public static TimePeriod findPreviousInterval( Date date, TimeInterval interval ) {
    
    // Takes the start of the interval holding date, steps back one day, and finds the interval
    // holding that day, e.g. August 1, YEARLY: January 1 minus one day is December 31 of the prior
    // year, so the prior year is returned.
    TimePeriod current = findInterval( date, interval );
    DateTime first = current.getStart();
    first.add( Calendar.DATE, -1 );
    
    return findInterval( first.getTime(), interval );    
  }
  
  public static TimePeriod findNextInterval( Date date, TimeInterval interval ) {
    
    // Mirror of findPreviousInterval: one day past the end of the current interval selects the
    // next interval.
    TimePeriod current = findInterval( date, interval );
    DateTime first = current.getEnd();
    first.add( Calendar.DATE, 1 );
    
    return findInterval( first.getTime(), interval );    
  }

  /**
   * Returns a date format suitable for display time intervals.
   * <p>
   * @param interval
   * @param translator   Only used if <code>interval.equals(TimeInterval.WEEKLY)</code>.
   * @return
   */
  public static DateFormat createDateFormat( TimeInterval interval, Translator translator ) {
    // A fresh format is built on each call; translator is only read for WEEKLY and may be null for
    // the others. The weekly prefix is the "CW" caption followed by a space.
    DateFormat result;
    if ( interval == TimeInterval.MONTHLY ) {
      result = new SimpleDateFormat( "MM/yy" );
    }
    else
    if ( interval == TimeInterval.QUARTERLY ) {
      result = new QuarterlyDateFormat();
    }
    else
    if ( interval == TimeInterval.WEEKLY ) {
      result = new WeeklyDateFormat( translator.getCaption( "System", "CW" )+" " );
    }
    else
    if ( interval == TimeInterval.DAILY ) {
      result = new SimpleDateFormat( "dd.MM.yyyy" );
    }
    else
    if ( interval == TimeInterval.HALFYEARLY ) {
      result = new HalfYearlyDateFormat();
    }
    else
    if ( interval == TimeInterval.YEARLY ) {
      result = new SimpleDateFormat( "yyyy" );
    }
    else {
      // Any interval without a format, null included, throws.
      throw new RuntimeException( "Invalid interval: '"+interval+"'" );
    }
    return result;
  }
  
  /**
   * Returns <code>true</code>, if date1 and date2 lies on the same calendar
   * day or on two consecutive calendar days. 
   * <code>14.07.2008 13:24</code> and <code>13.07.2008 14:15</code> or 
   * <code>29.02.2008 13:24</code> and <code>01.03.2008 14:15</code> are 
   * examples.
   * 
   */
  public static boolean sameDayOrNext( Date date1, Date date2 ) {
    // Both values are cut to the start of their day with the commons-lang truncate; adjacent days
    // then differ by exactly MILLIS_IN_DAY, e.g. July 14 13:24 and July 13 14:15 become midnights
    // one day apart.
    date1 = org.apache.commons.lang3.time.DateUtils.truncate( date1, Calendar.DATE );
    date2 = org.apache.commons.lang3.time.DateUtils.truncate( date2, Calendar.DATE );
    return Math.abs( ( date1.getTime() - date2.getTime() ) ) <= MILLIS_IN_DAY;
  }

  public static boolean sameDayOrNext( LocalDate date1, LocalDate date2 ) {
    // Day distance in either direction, so equal dates and dates one day apart either way give
    // true.
    return Math.abs( ChronoUnit.DAYS.between( date1, date2 ) ) <= 1;
  }

  public static String getWeekDayName( DateTime date, boolean shortName, Translator translator ) {
    if (shortName) {
      // Captions come from the Weekday entry for the date and are rendered through the translator.
      return Weekday.forDate( date ).getShortCaption().toString( translator );
    }
    else {
      return Weekday.forDate( date ).getCaption().toString( translator );
    }
  }

  /**
   * Maps an old style byte constant to a TimeInterval.
   */
  public static TimeInterval old2newTimeInterval( byte oldStyle ) {
    // Only codes 1 to 5 are known; there is no code for HALFYEARLY, and any other value throws.
    if ( oldStyle == 1 ) {
      return TimeInterval.DAILY;
    }
    else
    if ( oldStyle == 2 ) {
      return TimeInterval.WEEKLY;
    }
    else
    if ( oldStyle == 3 ) {
      return TimeInterval.MONTHLY;
    }
    else
    if ( oldStyle == 4 ) {
      return TimeInterval.QUARTERLY;
    }
    else
    if ( oldStyle == 5 ) {
      return TimeInterval.YEARLY;
    }
    else {
      throw new RuntimeException( "Invalid time interval constant '"+oldStyle+"'" );
    }
  }

  /**
   * Maps an old style byte constant to a NamedPeriod.
   */
  public static NamedPeriod old2newNamedPeriod( byte oldStyle ) {
    // Inverse of the namedPeriods table: each byte there must have a branch here. Adding a named
    // period means adding the name, a byte and a branch, plus a matching case in createPeriod.
    if ( oldStyle == 1 ) {
      return NamedPeriod.THIS_YEAR;
    }
    else
    if ( oldStyle == 29 ) {
      return NamedPeriod.THIS_YEAR_UNTIL_LAST_MONTH_END;
    }
    else
    if ( oldStyle == 2 ) {
      return NamedPeriod.THIS_HALFYEAR;
    }
    else
    if ( oldStyle == 3 ) {
      return NamedPeriod.THIS_QUARTER;
    }
    else
    if ( oldStyle == 4 ) {
      return NamedPeriod.THIS_MONTH;
    }
    else
    if ( oldStyle == 5 ) {
      return NamedPeriod.THIS_WEEK;
    }
    else
    if ( oldStyle == 6 ) {
      return NamedPeriod.LAST_YEAR;
    }
    else
    if ( oldStyle == 7 ) {
      return NamedPeriod.LAST_HALFYEAR;
    }
    else
    if ( oldStyle == 8 ) {
      return NamedPeriod.LAST_QUARTER;
    }
    else
    if ( oldStyle == 9 ) {
      return NamedPeriod.LAST_MONTH;
    }
    else
    if ( oldStyle == 10 ) {
      return NamedPeriod.LAST_WEEK;
    }
    else
    if ( oldStyle == 14 ) {
      return NamedPeriod.NEXT_YEAR;
    }
    else
    if ( oldStyle == 15 ) {
      return NamedPeriod.NEXT_HALFYEAR;
    }
    else
    if ( oldStyle == 16 ) {
      return NamedPeriod.NEXT_QUARTER;
    }
    else
    if ( oldStyle == 17 ) {
      return NamedPeriod.NEXT_MONTH;
    }
    else
    if ( oldStyle == 28 ) {
      return NamedPeriod.NEXT_THREE_MONTHS;
    }
    else
    if ( oldStyle == 34 ) {
      return NamedPeriod.NEXT_SIX_MONTHS;
    }
    else
    if ( oldStyle == 18 ) {
      return NamedPeriod.NEXT_WEEK;
    }
    else
    if ( oldStyle == 11 ) {
      return NamedPeriod.LAST_CALENDAR_YEAR;
    }
    else
    if ( oldStyle == 12 ) {
      return NamedPeriod.LAST_CALENDAR_MONTH;
    }
    else
    if ( oldStyle == 13 ) {
      return NamedPeriod.LAST_CALENDAR_WEEK;
    }
    else
    if ( oldStyle == 19 ) {
      return NamedPeriod.NEXT_CALENDAR_YEAR;
    }
    else
    if ( oldStyle == 20 ) {
      return NamedPeriod.NEXT_CALENDAR_MONTH;
    }
    else
    if ( oldStyle == 21 ) {
      return NamedPeriod.NEXT_CALENDAR_WEEK;
    }
    else
    if ( oldStyle == 23 ) {
      return NamedPeriod.UNTIL_NOW;
    }
    else
    if ( oldStyle == 35 ) {
      return NamedPeriod.FROM_NOW;
    }
    else
    if ( oldStyle == 25 ) {
      return NamedPeriod.UNTIL_YESTERDAY;
    }
    else
    if ( oldStyle == 22 ) {
      return NamedPeriod.TODAY;
    }
    else
    if ( oldStyle == 24 ) {
      return NamedPeriod.YESTERDAY;
    }
    else
    if ( oldStyle == 26 ) {
      return NamedPeriod.LAST_NINETY_DAYS;
    }
    else
    if ( oldStyle == 27 ) {
      return NamedPeriod.NEXT_NINETY_DAYS;
    }
    else
    if ( oldStyle == 30 ) {
      return NamedPeriod.THIS_CALENDAR_MONTH;
    }
    else
    if ( oldStyle == 31 ) {
      return NamedPeriod.THIS_CALENDAR_WEEK;
    }
    else
    if ( oldStyle == 32 ) {
      return NamedPeriod.LAST_SIXTY_DAYS;
    }
    else
    if ( oldStyle == 33 ) {
      return NamedPeriod.LAST_24_HOURS;
    }
    else
    if ( oldStyle == 36 ) {
      return NamedPeriod.LAST_2_MONTHS_AND_NEXT_3_MONTHS;
    }
    else
    if ( oldStyle == 58 ) {
      return NamedPeriod.LAST_2_CAL_MONTHS_AND_NEXT_3_CAL_MONTHS;
    }
    else
    if ( oldStyle == 71 ) {
      return NamedPeriod.LAST_24_CAL_MONTHS_AND_NEXT_60_CAL_MONTHS;
    }
    else
    if ( oldStyle == 54 ) {
      return NamedPeriod.LAST_6_MONTHS_AND_NEXT_3_MONTHS;
    }
    else
    if ( oldStyle == 37 ) {
      return NamedPeriod.LAST_CALENDAR_YEAR_SECOND;
    }
    else
    if ( oldStyle == 38 ) {
      return NamedPeriod.LAST_CALENDAR_MONTH_SECOND;
    }
    else
    if ( oldStyle == 39 ) {
      return NamedPeriod.LAST_CALENDAR_WEEK_SECOND;
    }
    else
    if ( oldStyle == 40 ) {
      return NamedPeriod.LAST_QUARTER_SECOND;
    }
    else
    if ( oldStyle == 41 ) {
      return NamedPeriod.NEXT_CALENDAR_YEAR_SECOND;
    }
    else
    if ( oldStyle == 42 ) {
    return NamedPeriod.NEXT_CALENDAR_MONTH_SECOND;
    }
    else
    if ( oldStyle == 43 ) {
    return NamedPeriod.NEXT_CALENDAR_WEEK_SECOND;
    }
    else
    if ( oldStyle == 44 ) {
    return NamedPeriod.NEXT_QUARTER_SECOND;
    }
    else
    if ( oldStyle == 46 ) {
      return NamedPeriod.LAST_WEEK_BEGIN;    
    }
    else
    if ( oldStyle == 47 ) {
      return NamedPeriod.LAST_WEEK_END;    
    }
    else
    if ( oldStyle == 48 ) {
      return NamedPeriod.ACTUAL_WEEK_BEGIN;    
    }
    else
    if ( oldStyle == 49 ) {
      return NamedPeriod.ACTUAL_WEEK_END;    
    }
    else
    if ( oldStyle == 50 ) {
      return NamedPeriod.NEXT_WEEK_BEGIN;    
    }
    else
    if ( oldStyle == 51 ) {
      return NamedPeriod.NEXT_WEEK_END;    
    }
    else
    if ( oldStyle == 52 ) {
      return NamedPeriod.LAST_YEAR_FULL_MONTH;    
    }
    else
    if ( oldStyle == 53 ) {
      return NamedPeriod.NEXT_YEAR_FULL_MONTH;    
    }
      else
    if ( oldStyle == 55 ) {
      return NamedPeriod.LAST_TERTIARY;    
    }
    else
    if ( oldStyle == 56 ) {
      return NamedPeriod.THIS_TERTIARY;    
    }
    else
    if ( oldStyle == 57 ) {
      return NamedPeriod.NEXT_TERTIARY;    
    }
    else
    if ( oldStyle == 45 ) {
      return NamedPeriod.FIX_PERIOD;    
    }
      else
    if ( oldStyle == 59 ) {
      return NamedPeriod.THIS_MONTH_UNTIL_TODAY;    
    }
    else
    if ( oldStyle == 72 ) {
      return NamedPeriod.THIS_MONTH_UNTIL_YESTERDAY;    
    }
    else
    if ( oldStyle == 60 ) {
      return NamedPeriod.THIS_MONTH_AND_NEXT_2_MONTHS;    
    }
    else
    if ( oldStyle == 61 ) {
      return NamedPeriod.THIS_MONTH_UNTIL_END_OF_YEAR;    
    }
    else
    if ( oldStyle == 62 ) {
      return NamedPeriod.LAST_YEAR_UNTIL_LAST_MONTH_END;    
    }
    else
    if ( oldStyle == 73 ) {
        return NamedPeriod.LAST_YEAR_UNTIL_LAST_MONTH_END2;    
    }
    else
    if ( oldStyle == 63 ) {
      return NamedPeriod.THIS_CALENDAR_MONTH_AND_LAST_2_MONTHS;    
    }
    else
    if ( oldStyle == 64 ) {
        return NamedPeriod.THIS_CALENDAR_MONTH_AND_LAST_6_MONTHS;    
    }
    else
    if ( oldStyle == 74 ) {
        return NamedPeriod.THIS_CALENDAR_MONTH_AND_LAST_12_MONTHS;    
    }
    else
    if ( oldStyle == 65 ) {
        return NamedPeriod.THIS_CALENDAR_MONTH_AND_NEXT_3_MONTHS;    
    }
    else
    if ( oldStyle == 66 ) {
        return NamedPeriod.THIS_CALENDAR_MONTH_AND_NEXT_6_MONTHS;    
    }
    else
    if ( oldStyle == 67 ) {
        return NamedPeriod.THIS_CALENDAR_MONTH_AND_NEXT_12_MONTHS;    
    }
    else
    if ( oldStyle == 75 ) {
      return NamedPeriod.FIX_UNTIL_YESTERDAY;
    }
    else
    if ( oldStyle == 68 ) {
      return NamedPeriod.FIRST_HALFYEAR;
    }
    else
    if ( oldStyle == 69 ) {
      return NamedPeriod.SECOND_HALFYEAR;
    }
    else
    if ( oldStyle == 70 ) {
        return NamedPeriod.YEAR_TO_DATE;
      }
    else {
      throw new RuntimeException( "Invalid named time period constant '"+oldStyle+"'" );
    }
  }
  
  /** true if both are null or both are not null and equal, otherwise false. */
  public static boolean equal( Date date1, Date date2 ) {
    // Null-safe equality: two nulls are equal, one null is not, otherwise Date.equals compares the
    // millisecond values.
    if ( date1 == null || date2 == null ) {
      return date1 == date2;
    }
    else {
      return date1.equals( date2 );
    }
  }

  public static double getHours( long millis ) {
    // Plain division, e.g. 5,400,000 ms gives 1.5 hours; negative input gives negative hours.
    return ( millis ) / (double) MILLIS_IN_HOUR;
  }

  /**
   * Moves <code>date</code> into the year of <code>start</code> or of <code>end</code>,
   * if it then lies between both. Otherwise <code>date</code> is returned unchanged.
   */
  public static DateTime adjustYear( DateTime date, DateTime start, DateTime end ) {
    // Tries the year of start first and then the year of end, each on a copy. E.g. a January 15
    // date with a period from December 1 of Y to January 31 of Y+1 fails with year Y and fits with
    // Y+1. When neither year fits, the original object is returned, so the result may be the very
    // instance passed in.
    DateTime orig = date;
    date = new DateTime( date );
    int startYear = start.get( Calendar.YEAR );
    date.set( Calendar.YEAR, startYear );
    if ( date.compare( start ) >= 0 && date.compare( end ) <= 0 ) {
      return date;
    }
    
    int endYear = end.get( Calendar.YEAR );
    date.set( Calendar.YEAR, endYear );
    if ( date.compare( start ) >= 0 && date.compare( end ) <= 0 ) {
      return date;
    }

    return orig; // no fitting year
  }
  
  /**
   * Not implemented, always returns <code>null</code>.
   */
  public static TimeInterval findInterval( Date start, Date end ) {
    return null;
  }
    
  /**
   * Groups adjacent dates in values to periods.
   * <pre>
   * --1-2---4---
   * --------------  Result
   * --------------  [1,2]
   * --------------  [4,4]
   * </pre>
   * 
   * @param dates
   * @return
   */
  public static List<TimePeriod> findPeriods( DateList<?> dates, DateIncluded included ) {
    // Walks every day from the list's first to last date. Included days open or extend the current
    // period. A filler run is consumed by a look-ahead and bridges the gap only if the next
    // non-filler day is included. Any other day closes the period. E.g. 10 included, 11 filler, 12
    // included gives [10,12], while 10 included, 11 filler, 12 excluded gives [10,10].
    List<TimePeriod> periods = new ArrayList<TimePeriod>();
    
    Date start = dates.getFirst();
    Date end = dates.getLast();
    
    // A list with no first or last date yields an empty result.
    if ( start != null && end != null ) {
      
      TimePeriod currentPeriod = null;
      DateIterator i = new DateIterator( start, end, Calendar.DATE, 1 );
      
      while ( i.hasNext() ) {
        Date date = i.next();
        
        if ( included.isIncluded( date ) ) {
          if ( currentPeriod == null ) {
            currentPeriod = new TimePeriod( date, date );
            periods.add( currentPeriod );
          }
          else {
            // TimePeriod objects already added to the list are extended in place through setEnd.
            currentPeriod.setEnd( date );
          }
        }
        else 
        if ( included.isFiller( date ) ) {
          
          // Fillers that are met while no period is open are skipped and never start a period.
          if ( currentPeriod != null && i.hasNext() ) {
            
            // The look-ahead consumes dates from the same iterator, so the day that ends the
            // filler run is not examined again by the outer loop.
            Date nextDate = i.next();
            
            while ( included.isFiller( nextDate ) && i.hasNext() ) {
              nextDate = i.next();
            }
            if ( included.isIncluded( nextDate ) ) {
              currentPeriod.setEnd( nextDate );
            }
            else {
              // end period, because we have [10]x[12]
              currentPeriod = null;
            }
          }
        }
        else { // not filler and not included
          if ( currentPeriod != null ) {
            // end period
            currentPeriod = null;
          }
        }
      }
    }
    return periods;
  }
  
  public static boolean isFirstOfMonth( Date date ) {
    // Date overloads wrap the value in a DateTime and reuse the DateTime checks.
    return isFirstOfMonth( new DateTime( date ) );
  }

  public static boolean isFirstOfWeek( Date date ) {	  
    return isFirstOfWeek( new DateTime( date ) );
  }  
  
  public static boolean isWeekend( Date date ) {
    return isWeekend( new DateTime( date ) );    
  }
  
  public static boolean isFirstOfMonth( DateTime date ) {
    return date.get( Calendar.DAY_OF_MONTH ) == 1;
  }
  
  public static boolean isFirstOfWeek( DateTime date ) {
    // Monday is Calendar DAY_OF_WEEK 2.
    return date.get( Calendar.DAY_OF_WEEK ) == 2;
  }
  
  public static boolean isLastOfMonth( DateTime date ) {
    // Builds the last day of the same month on a copy that keeps every other field, then compares
    // the whole object with equals.
    DateTime last = new DateTime( date );
    last.set( Calendar.DATE, 1 );
    last.add( Calendar.MONTH, 1 );
    last.add( Calendar.DATE, -1 );
    return date.equals( last );
  }
  
  public static boolean isWeekend( DateTime date ) {
    // Calendar constants SATURDAY (7) and SUNDAY (1).
    return date.get( Calendar.DAY_OF_WEEK ) == Calendar.SATURDAY
        || date.get( Calendar.DAY_OF_WEEK ) == Calendar.SUNDAY;
  }
  
  /**
   * Calculates the number on weekdays (<b>not weekends!</b>) in the month of
   * <code>date</code>.
   * 
   * @param date
   * @return
   */
  public static int getWeekdaysInMonth( Date date ) {
	  
	  int days = 0;
	  
    // From the 1st to the first of the next month minus a day, counting Monday to Friday; e.g. a
    // 31-day month starting on a Monday has four full weeks (20) plus Monday to Wednesday, 23
    // weekdays.
    DateTime start = new DateTime( date );
    start.set( Calendar.DATE, 1 );

    DateTime end = new DateTime( start );
    end.add( Calendar.MONTH, 1 );
    end.add( Calendar.DATE, -1 );
    
    Iterator<Date> iter = iterator( start.getTime(), end.getTime() );
    while ( iter.hasNext() ) {
    	Date next = iter.next();
			if ( ! isWeekend( next ) ) {
    		days += 1;
    	}      
    }

    return days;
  }
  
  public static int getWeekdays( Date start, Date end ) {
    
	  int days = 0;
	  
	  // Same count over an arbitrary span; how the endpoints are handled follows DateIterator.
	  Iterator<Date> iter = iterator( start, end );
	  while ( iter.hasNext() ) {
		Date next = iter.next();
		if ( ! isWeekend( next ) ) {
			days += 1;
		}      
	  }
	  return days;
  }
  
  /**
   * Gibt die Millisekunden seit 00:00 zurück.
   * 
   * @param date
   * @return
   */
  public static long getMillisSinceMidnight( DateTime date ) {
    // Built from clock fields rather than elapsed time, e.g. 01:02:03.004 gives 4 + 3,000 +
    // 120,000 + 3,600,000 = 3,723,004.
    int hour = date.get( Calendar.HOUR_OF_DAY );
    int minute = date.get( Calendar.MINUTE );
    int second = date.get( Calendar.SECOND );
    int milli = date.get( Calendar.MILLISECOND );
    return (long)milli + (long)second * 1000 + (long)minute * 1000 * 60 + (long)hour * 1000 * 60 * 60;
  }
  
  public static long getMillisSinceMidnight( Date date ) {
    return getMillisSinceMidnight( new DateTime( date ) );
  }

  /**
   * Returns <code>true</code>, if the given <code>date</code> lies somewhere during today.
   */
  public static boolean isToday(LocalTime localTime, DateTime date) {
    // Compares only the date part of date with the day supplied by localTime.today().
    return date.dateOnly().equals(localTime.today());
  }

  public static boolean isToday(LocalTime localTime, Date date) {
    return isToday(localTime, new DateTime( date ));
  }

  public static QuickPeriod scroll( QuickPeriod quickPeriod, DateTime year, int scrollAmount ) {
    // A negative amount is turned into that many backward steps; zero returns quickPeriod
    // unchanged.
    boolean next = true;
    if ( scrollAmount < 0 ) {
      next = false;
      scrollAmount = -scrollAmount;
    }
    
    for ( int i=0; i<scrollAmount; i++ ) {
      if ( next ) {
        // Wrapping past the last member of a group restarts at its first member and moves the year
        // argument, which is changed in place for the caller. E.g. M11_NOVEMBER with +3 gives
        // December, January (year + 1), February. For YEAR, first and last are both YEAR, so every
        // step moves the year by one.
        if ( quickPeriod == last( quickPeriod ) ) {
          quickPeriod = first( quickPeriod );
          year.add( Calendar.YEAR, 1 );
        }
        else {
          quickPeriod = next( quickPeriod );
        }
      }
      else {
        if ( quickPeriod == first( quickPeriod ) ) {
          quickPeriod = last( quickPeriod );
          year.add( Calendar.YEAR, -1 );
        }
        else {
          quickPeriod = prev( quickPeriod );        
        }
      }
    }
    
    return quickPeriod;    
  }
  
  public static QuickPeriod next( QuickPeriod quickPeriod ) {
    // Months and quarters cycle within their own group; any other value, null included, gives
    // YEAR.
    if ( quickPeriod == QuickPeriod.M01_JANUARY ) {
      return QuickPeriod.M02_FEBRUARY;
    }
    else
    if ( quickPeriod == QuickPeriod.M02_FEBRUARY ) {
      return QuickPeriod.M03_MARCH;
    }
    else
    if ( quickPeriod == QuickPeriod.M03_MARCH ) {
      return QuickPeriod.M04_APRIL;
    }
    else
    if ( quickPeriod == QuickPeriod.M04_APRIL ) {
      return QuickPeriod.M05_MAY;
    }
    else
    if ( quickPeriod == QuickPeriod.M05_MAY ) {
      return QuickPeriod.M06_JUNE;
    }
    else
    if ( quickPeriod == QuickPeriod.M06_JUNE ) {
      return QuickPeriod.M07_JULY;
    }
    else
    if ( quickPeriod == QuickPeriod.M07_JULY ) {
      return QuickPeriod.M08_AUGUST;
    }
    else
    if ( quickPeriod == QuickPeriod.M08_AUGUST ) {
      return QuickPeriod.M09_SEPTEMBER;
    }
    else
    if ( quickPeriod == QuickPeriod.M09_SEPTEMBER ) {
      return QuickPeriod.M10_OCTOBER;
    }
    else
    if ( quickPeriod == QuickPeriod.M10_OCTOBER ) {
      return QuickPeriod.M11_NOVEMBER;
    }
    else
    if ( quickPeriod == QuickPeriod.M11_NOVEMBER ) {
      return QuickPeriod.M12_DECEMBER;
    }
    else
    if ( quickPeriod == QuickPeriod.M12_DECEMBER ) {
      return QuickPeriod.M01_JANUARY;
    }

    if ( quickPeriod == QuickPeriod.QUARTER1 ) {
      return QuickPeriod.QUARTER2;
    }
    else
    if ( quickPeriod == QuickPeriod.QUARTER2 ) {
      return QuickPeriod.QUARTER3;
    }
    else
    if ( quickPeriod == QuickPeriod.QUARTER3 ) {
      return QuickPeriod.QUARTER4;
    }
    else
    if ( quickPeriod == QuickPeriod.QUARTER4 ) {
      return QuickPeriod.QUARTER1;
    }

    return QuickPeriod.YEAR;
  }

  public static QuickPeriod prev( QuickPeriod quickPeriod ) {
    // Backward cycle matching next; values outside the month and quarter groups give YEAR.
    if ( quickPeriod == QuickPeriod.M01_JANUARY ) {
      return QuickPeriod.M12_DECEMBER;
    }
    else
    if ( quickPeriod == QuickPeriod.M02_FEBRUARY ) {
      return QuickPeriod.M01_JANUARY;
    }
    else
    if ( quickPeriod == QuickPeriod.M03_MARCH ) {
      return QuickPeriod.M02_FEBRUARY;
    }
    else
    if ( quickPeriod == QuickPeriod.M04_APRIL ) {
      return QuickPeriod.M03_MARCH;
    }
    else
    if ( quickPeriod == QuickPeriod.M05_MAY ) {
      return QuickPeriod.M04_APRIL;
    }
    else
    if ( quickPeriod == QuickPeriod.M06_JUNE ) {
      return QuickPeriod.M05_MAY;
    }
    else
    if ( quickPeriod == QuickPeriod.M07_JULY ) {
      return QuickPeriod.M06_JUNE;
    }
    else
    if ( quickPeriod == QuickPeriod.M08_AUGUST ) {
      return QuickPeriod.M07_JULY;
    }
    else
    if ( quickPeriod == QuickPeriod.M09_SEPTEMBER ) {
      return QuickPeriod.M08_AUGUST;
    }
    else
    if ( quickPeriod == QuickPeriod.M10_OCTOBER ) {
      return QuickPeriod.M09_SEPTEMBER;
    }
    else
    if ( quickPeriod == QuickPeriod.M11_NOVEMBER ) {
      return QuickPeriod.M10_OCTOBER;
    }
    else
    if ( quickPeriod == QuickPeriod.M12_DECEMBER ) {
      return QuickPeriod.M11_NOVEMBER;
    }

    if ( quickPeriod == QuickPeriod.QUARTER1 ) {
      return QuickPeriod.QUARTER4;
    }
    else
    if ( quickPeriod == QuickPeriod.QUARTER2 ) {
      return QuickPeriod.QUARTER1;
    }
    else
    if ( quickPeriod == QuickPeriod.QUARTER3 ) {
      return QuickPeriod.QUARTER2;
    }
    else
    if ( quickPeriod == QuickPeriod.QUARTER4 ) {
      return QuickPeriod.QUARTER3;
    }
    
    return QuickPeriod.YEAR;
  }

  public static QuickPeriod first( QuickPeriod quickPeriod ) {
    // Months map to January and quarters to QUARTER1; anything else is treated as YEAR.
    if ( 
             quickPeriod == QuickPeriod.M01_JANUARY
          || quickPeriod == QuickPeriod.M02_FEBRUARY
          || quickPeriod == QuickPeriod.M03_MARCH
          || quickPeriod == QuickPeriod.M04_APRIL
          || quickPeriod == QuickPeriod.M05_MAY
          || quickPeriod == QuickPeriod.M06_JUNE
          || quickPeriod == QuickPeriod.M07_JULY
          || quickPeriod == QuickPeriod.M08_AUGUST
          || quickPeriod == QuickPeriod.M09_SEPTEMBER
          || quickPeriod == QuickPeriod.M10_OCTOBER
          || quickPeriod == QuickPeriod.M11_NOVEMBER
          || quickPeriod == QuickPeriod.M12_DECEMBER     
        ) {
      return QuickPeriod.M01_JANUARY;
    }

    if ( 
          quickPeriod == QuickPeriod.QUARTER1
       || quickPeriod == QuickPeriod.QUARTER2
       || quickPeriod == QuickPeriod.QUARTER3
       || quickPeriod == QuickPeriod.QUARTER4     
     ) {
      return QuickPeriod.QUARTER1;
    }
    
    return QuickPeriod.YEAR;
  }

  public static QuickPeriod last( QuickPeriod quickPeriod ) {
    // Months map to December and quarters to QUARTER4; anything else gives YEAR.
    if ( 
         quickPeriod == QuickPeriod.M01_JANUARY
      || quickPeriod == QuickPeriod.M02_FEBRUARY
      || quickPeriod == QuickPeriod.M03_MARCH
      || quickPeriod == QuickPeriod.M04_APRIL
      || quickPeriod == QuickPeriod.M05_MAY
      || quickPeriod == QuickPeriod.M06_JUNE
      || quickPeriod == QuickPeriod.M07_JULY
      || quickPeriod == QuickPeriod.M08_AUGUST
      || quickPeriod == QuickPeriod.M09_SEPTEMBER
      || quickPeriod == QuickPeriod.M10_OCTOBER
      || quickPeriod == QuickPeriod.M11_NOVEMBER
      || quickPeriod == QuickPeriod.M12_DECEMBER     
      ) {
      return QuickPeriod.M12_DECEMBER;
    }
    
    if ( 
       quickPeriod == QuickPeriod.QUARTER1
       || quickPeriod == QuickPeriod.QUARTER2
       || quickPeriod == QuickPeriod.QUARTER3
       || quickPeriod == QuickPeriod.QUARTER4     
     ) {
      return QuickPeriod.QUARTER4;
    }
    
    return QuickPeriod.YEAR;
  }
  
  /**
   * Finds a matching QuickPeriod for the given <code>timePeriod</code>. The method tries to find a matching
   * date independet to year boundaries.
   * 
   * @param timePeriod
   * @param yearFound  Returns the year of the found quickPeriod. 
   * @return
   */
  public static QuickPeriod findQuickPeriod(TimePeriod timePeriod, DateTime yearFound) {
    // Brute force over every QuickPeriod in the five years from start year - 2 to start year + 2,
    // scoring each candidate with calculateDiff. The strict "<" keeps the first best match on
    // ties. The winning year is written into yearFound in place; if no candidate is scored, null
    // is returned and yearFound is left untouched.
    long min = Long.MAX_VALUE;
    QuickPeriod bestPeriod  = null;
    int year = timePeriod.getStart().get( Calendar.YEAR ); 
    
    QuickPeriod[] all = QuickPeriod.all();    
    
    year -= 2;
    for ( int y=0; y<5; y++ ) {
	    for ( int i=0; i<all.length; i++ ) {
	    	TimePeriod quickPeriod = createPeriod( all[i], year+y );        
	      long diffs = calculateDiff(timePeriod, quickPeriod );      
	      if ( diffs < min ) {
	        min = diffs;
	        bestPeriod = all[i];
	        yearFound.set( Calendar.YEAR, quickPeriod.getStart().get( Calendar.YEAR ) );
	      }
	    }
    }
    return bestPeriod;    
  }

  private static long calculateDiff(TimePeriod timePeriod1, TimePeriod timePeriod2) {
    // Sums the absolute millisecond gaps of both starts and both ends, e.g. January 2–31 against
    // January 1–31 scores one day of start gap, 86,400,000 ms when no clock change intervenes,
    // plus zero for the ends.
    long diff = Math.abs( timePeriod2.getStart().getTime().getTime() - timePeriod1.getStart().getTime().getTime() ) ;
    diff += Math.abs( timePeriod2.getEnd().getTime().getTime() - timePeriod1.getEnd().getTime().getTime() ) ;
    return diff;
  }

  public static DateTime getNextSelectedWeekday(DateTime current, boolean mon, boolean tue, boolean wed, boolean thu, boolean fri, boolean sat, boolean sun) {
    // Returns null only when no weekday is selected.
    if (!mon && !tue && !wed && !thu && !fri && !sat && !sun) {
      return null;
    }

    current = new DateTime( current ); // do not change the given date object

    // start with the day after the given date
    current.add( Calendar.DAY_OF_YEAR, 1 );

    // Seven consecutive days starting the day after current cover every weekday exactly once, so
    // any selected weekday is found within at most seven days and never on current itself.
    for ( int i=0; i<7; i++ ) {
      switch (current.get( Calendar.DAY_OF_WEEK )) {
        case Calendar.MONDAY:
          if (mon) return current;
          break;
        case Calendar.TUESDAY:
          if (tue) return current;
          break;
        case Calendar.WEDNESDAY:
          if (wed) return current;
          break;
        case Calendar.THURSDAY:
          if (thu) return current;
          break;
        case Calendar.FRIDAY:
          if (fri) return current;
          break;
        case Calendar.SATURDAY:
          if (sat) return current;
          break;
        case Calendar.SUNDAY:
          if (sun) return current;
          break;
      }
      current.add( Calendar.DAY_OF_YEAR, 1 );
    }
    return null;
  }
  
  /**
   * Creates a list of <code>Range</code>s from the given set of <code>PureDate</code>s.
   * 
   * @param dates
   * @return
   */
  public static List<Range<PureDate>> createRanges( SortedSet<PureDate> dates ) {
    // Merges dates that follow each other by one day into inclusive ranges, e.g. days {1, 2, 3, 5}
    // give [1..3] and [5..5]. This relies on the set's ascending order. An empty set gives an
    // empty list.
    List<Range<PureDate>> ranges = new ArrayList<Range<PureDate>>();
    
    Range<PureDate> lastRange = null;
    
    for ( PureDate date : dates ) {
      if ( lastRange == null ) {
        lastRange = new SimpleRange<PureDate>( date, true, date, true );
      }
      else {
        PureDate yesterday = date.addDays( -1 );
        if ( lastRange.getHighValue().equals( yesterday ) ) {
          // Ranges are replaced by new SimpleRange objects rather than mutated; the open range is
          // only stored when a gap appears or after the loop.
          lastRange = new SimpleRange<PureDate>( lastRange.getLowValue(), true, date, true );
        }
        else {
          ranges.add( lastRange );
          lastRange = new SimpleRange<PureDate>( date, true, date, true );
        }
      }
    }
    
    // Adds the range that was still open when the loop ended.
    if ( lastRange != null ) {
      ranges.add( lastRange );
    }
    
    return ranges;
  }
  
  /**
   * Returns the minimum date of date1 and date2. null value is
   * allowed. If both values are null, the method also returns null. If only
   * one parameter is null, the method returns the other parameter.
   */
  public static PersonDayTime getMin( PersonDayTime time1, PersonDayTime time2 ) {
    
    // Null-tolerant minimum; when neither is after the other, time1 is returned.
    if ( time1 == null ) {
      return time2;
    }
    else
    if ( time2 == null ) {
      return time1;
    }
    else {
      if ( ! time1.after( time2 ) ) {
        return time1;
      }
      else {
        return time2;
      }
    }
  }

  /**
   * Returns the maximum date of date1 and date2. null value is
   * allowed. If both values are null, the method also returns null. If only
   * one parameter is null, the method returns the other parameter.
   */
  public static PersonDayTime getMax( PersonDayTime time1, PersonDayTime time2 ) {
    
    // Null-tolerant maximum; when neither is before the other, time1 is returned.
    if ( time1 == null ) {
      return time2;
    }
    else
    if ( time2 == null ) {
      return time1;
    }
    else {
      if ( ! time1.before( time2 ) ) {
        return time1;
      }
      else {
        return time2;
      }
    }
  }

  /**
   * Berechnet die Stunden zwischen den beiden Daten. Beispiele:
   * von             bis             return
   * 28.10.05 2:00   28.10.05 3:00   1
   * 28.10.05 2:00   28.10.05 2:30   0.5
   */
  public static double getHoursBetweenDates(DateTime from, DateTime until) {
    // Null on either side gives 0; otherwise the signed instant difference in hours, e.g. 2:00 to
    // 2:30 is 1,800,000 / 3,600,000 = 0.5, and an until before from gives a negative value.
    if (from == null || until == null) {
      return 0;
    }
    long msecs = until.getTime().getTime() - from.getTime().getTime();
    double diff = (double)msecs / (1000 * 60 * 60);
    return diff;
  }

  /**
   * @return the hours between the start and the end of the day of
   * <code>date</code>.
   */
  public static double getHours( DateTime date ) {
    // Measures the span between the setMidnight(false) and setMidnight(true) values of date's day
    // as instant difference, so the result follows whatever the two bounds are on that day.
    DateTime start = new DateTime( date ); 
    start.setMidnight( false );      
    DateTime end = new DateTime( date ); 
    end.setMidnight( true );
    long duration = end.getTime().getTime() - start.getTime().getTime();
    return duration / 1000.0 / 60.0 / 60.0;
  }

  /**@return <code>true</code> if the given timestamp is someewhere today */
  public static boolean isToday(long timestamp) {
    // Refreshes the cached bounds first, then checks inclusively between todayMorning and
    // todayMidnight.
    long now = System.currentTimeMillis();
    checkCurrent( now );
    return timestamp >= todayMorning && timestamp <= todayMidnight;
  }

  /**
   * The lower bound is inclusive and todayMorning is exclusive, so a timestamp exactly at
   * todayMorning counts as today, not yesterday.
   */
  public static boolean isYesterday( long timestamp ) {
    long now = System.currentTimeMillis();
    checkCurrent( now );
    return timestamp >= yesterdayMorning && timestamp < todayMorning;
  }

  /**
   * Static caches shared by every caller of isToday(long) and isYesterday; -1 marks "not computed
   * yet".
   */
  private static long yesterdayMorning = -1L;
  private static long todayMorning = -1L;
  private static long todayMidnight = -1L;
  
  private static void checkCurrent(long now) {
    // Recomputes on first use or once now has passed todayMidnight, so the bounds follow day
    // changes without a timer. yesterdayMorning is taken from the setMidnight(true) value moved
    // back two days.
    if (yesterdayMorning == -1 || now > todayMidnight) {
      DateTime date = new DateTime(now);
      date.setMidnight(false);
      todayMorning = date.getTimeMillis();
      date.setMidnight(true);
      todayMidnight = date.getTimeMillis();
      date.add( Calendar.DAY_OF_MONTH, -2 );
      yesterdayMorning = date.getTimeMillis();
    }
  }
  
  public final static String COLLECTION_UNTIL_NOW_BEGIN = "BeginOfPeriodUntilNow"; 
  
  /**
   * Codes for getBeginOf, compared against the value from SystemConfig.getBeginOfPeriodUntilNow;
   * the numbers are not ordered by span (decade 0, century 5).
   */
  public final static int BEGIN_OF_DECADE = 0;
  public final static int BEGIN_OF_YEAR = 1;
  public final static int BEGIN_OF_HALF_YEAR = 2;
  public final static int BEGIN_OF_QUARTER = 3;
  public final static int BEGIN_OF_MONTH = 4;
  public final static int BEGIN_OF_CENTURY = 5;
  public final static int FIX_DATE = 6;
    
  /**
   * Returns the begin of the century, decade, year, half year, quarter or month
   * of <code>referenceDate</code>, or the configured begin of time for <code>FIX_DATE</code>.
   */
  public static DateTime getBeginOf(int beginOfWhat, DateTime referenceDate) {
    
    // Works on a copy normalised to the 1st of the month with setMidnight(false), so every branch
    // only has to adjust month and year.
    DateTime result = new DateTime(referenceDate);
    result.set( Calendar.DAY_OF_MONTH, 1 );
    result.setMidnight( false );
    
    if (beginOfWhat == BEGIN_OF_CENTURY) {
      result.set( Calendar.MONTH, 0 );
      int year = result.get( Calendar.YEAR );
      // Removes the year's remainder modulo 100, e.g. a year ending in 87 goes back 87 years to
      // the year ending in 00, on January 1.
      int rest = year % 100;
      year -= rest;
      result.set( Calendar.YEAR, year );
    }
    else
    if (beginOfWhat == BEGIN_OF_DECADE) {
      result.set( Calendar.MONTH, 0 );
      int year = result.get( Calendar.YEAR );
      // Same with modulo 10, e.g. a year ending in 7 goes back to the year ending in 0.
      int rest = year % 10;
      year -= rest;
      result.set( Calendar.YEAR, year );      
    }
    else
    if (beginOfWhat == BEGIN_OF_YEAR) {
      result.set( Calendar.MONTH, 0 );    
    }
    else 
    if (beginOfWhat == BEGIN_OF_HALF_YEAR) {
      int month = result.get( Calendar.MONTH );
      // Months 6 to 11 belong to the second half and start in July; months 0 to 5 start in
      // January.
      if ( month >= 6 ) {
        month = 6;
      }
      else {
        month = 0;
      }			
      result.set( Calendar.MONTH, month );
    }
    else
    if (beginOfWhat == BEGIN_OF_QUARTER) {
      // getQuarterBegin only changes the month, so the day 1 and time set above are kept.
      result = getQuarterBegin( result );
    }
    else
    if (beginOfWhat == BEGIN_OF_MONTH) {
      // nichts
    }
    else
    if (beginOfWhat == FIX_DATE) {
      // FIX_DATE ignores the reference and returns the configured begin-of-time object as supplied
      // by the config.
      SystemConfig systemConfig = DefaultSystemConfig.getInstance();
      result = systemConfig.getBeginOfTime();      
    }
    else {
      // Any code outside 0 to 6 throws.
      throw new RuntimeException( "Invalid constant for beginOfWhat: " + beginOfWhat );
    }
    
    return result;
  }
  
	public static TimePeriod getQuarter(DateTime date) {
		// getQuarterBegin only replaces the month, so the day of date is carried into start; on
		// the 1st of a month the result is the full quarter, and getQuarter(int, int) always
		// passes such a date.
		DateTime start = getQuarterBegin( date );
		DateTime end = new DateTime( start );
		end.add( Calendar.MONTH, 3 );
		end.add( Calendar.DAY_OF_MONTH, -1 );
		return new TimePeriod( start, end );
	}

  public static TimePeriod getQuarter(int year, int quarterNum) {
    // Quarter numbers outside 1 to 4 throw before any date is built.
    if ( quarterNum < 1 || quarterNum > 4 ) {
      throw new RuntimeException( "Invalid quarter num: "+quarterNum+". Must be between 1 and 4." );
    }
    // January 1 at 00:00:00.000 plus (quarterNum - 1) × 3 months, e.g. 3 gives July 1 and
    // therefore July 1 to September 30.
    DateTime start = new DateTime( year, 0, 1, 0, 0, 0, 0 );
    start.add( Calendar.MONTH, (quarterNum-1) * 3 );
    return getQuarter( start );
  }
	
	public static DateTime getQuarterBegin(DateTime date) {
		// Maps quarter 1 to 4 onto start month 0, 3, 6 or 9 on a copy; every other field of date
		// is kept.
		int quarter = getQuarterNum( date );
    int month = 0;
    if (quarter == 2) {
      month = 3;      
    }
    else 
    if (quarter == 3) {
      month = 6;      
    }
    else 
    if (quarter == 4) {
      month = 9;      
    }
		DateTime start = new DateTime( date );
		start.set( Calendar.MONTH, month );
		return start;
	}
	
	public static int getQuarterNum(DateTime date) {
		// 0-based months: 0–2 give 1, 3–5 give 2, 6–8 give 3, 9–11 give 4.
		int month = date.get( Calendar.MONTH );
		if ( month >= 9 ) {
			return 4;
		}
		else
		if ( month >= 6 ) {
			return 3;
		}
		else
		if ( month >= 3 ) {
			return 2;
		}
		else {
			return 1;
		}
	}

	/**
	 * Returns the Monday of the week <code>offset</code> weeks after
	 * the week of <code>date</code>.
	 */
	public static DateTime getFirstOfWeek(DateTime date, int offset) {
		DateTime day = new DateTime( date );
		// Setting Monday stays within the calendar's current week, so which Monday results depends
		// on that calendar's week start; the offset then moves by whole weeks, negative values
		// backward.
		day.set( Calendar.DAY_OF_WEEK, 2 ); // Monday
		day.add( Calendar.WEEK_OF_YEAR, offset );
		return day;
	}

	/**
	 * Liefert den ersten  Tag der n-ten Woche nach der 
	 * Woche von <code>date</code> 
	 */
	public static LocalDate getFirstOfWeek(LocalDate date, int offset) {
		// ISO weeks run Monday to Sunday, so a Sunday maps to the Monday six days earlier before
		// offset weeks are added.
		return date.with(ChronoField.DAY_OF_WEEK, 1L).plusWeeks(offset);
	}

  public static DateTime getLastOfWeek(DateTime date, int offset) {
    // Monday of the week offset + 1 minus one day, the Sunday closing the week offset, e.g. offset
    // 0 from a Wednesday gives the coming Sunday.
    DateTime day = new DateTime( date );
    day.set( Calendar.DAY_OF_WEEK, 2 ); // Monday
    day.add( Calendar.WEEK_OF_YEAR, offset+1 );
    day.add( Calendar.DATE, -1 );
    return day;
  }

	/**
	 * Liefert den letzten  Tag der n-ten Woche nach der 
	 * Woche von <code>date</code> 
	 */
	public static LocalDate getLastOfWeek(LocalDate date, int offset) {
		// ISO day 7 is Sunday of the same Monday-based week, then offset weeks are added.
		return date.with(ChronoField.DAY_OF_WEEK, 7L).plusWeeks(offset);
	}

	/**
	 * Returns the first day of the <code>offset</code>-th follwing month
	 * of <code>date</code>.
	 */
	public static DateTime getFirstOfMonth(DateTime date, int offset) {
		DateTime day = new DateTime( date );
		// Day 1 is set before the month shift so long months cannot clamp or roll, e.g. January 31
		// with offset 1 gives February 1.
		day.set( Calendar.DATE, 1 );
		day.add( Calendar.MONTH, offset );
		return day;
	}

	/**
	 * Liefert den ersten Tag des n-ten nachfolgenden Monats von <code>date</code>.
	 */
	public static LocalDate getFirstOfMonth(LocalDate date, int offset) {
		// withDayOfMonth(1) before plusMonths, for the same reason as the DateTime version.
		return date.withDayOfMonth(1).plusMonths(offset);
	}

	public static DateTime getLastOfMonth(DateTime date, int offset) {
		// First of the month offset + 1 minus one day, e.g. March 10 with offset 0 gives March 31,
		// and offset -1 gives February 28 or 29.
		DateTime day = new DateTime( date );
		day.set( Calendar.DATE, 1 );
		day.add( Calendar.MONTH, offset+1 );
		day.add( Calendar.DATE, -1 );
		return day;
	}

	public static LocalDate getLastOfMonth(LocalDate date, int offset) {
		// The first of the target month, then its lengthOfMonth as the day.
		LocalDate firstOfMonth = getFirstOfMonth(date, offset);
		return firstOfMonth.withDayOfMonth(firstOfMonth.lengthOfMonth());
	}

	public static DateTime getFirstOfQuarter(DateTime date, int offset) {
		DateTime day = new DateTime( date );
		day.set( Calendar.DATE, 1 );
		// Integer division gives the quarter start month 0, 3, 6 or 9; offset × 3 may push it
		// below 0 or above 11, which relies on the calendar rolling the month into adjacent years,
		// e.g. month 0 with offset -2 gives month -6, July of the prior year.
		int month = day.get( Calendar.MONTH ) / 3 * 3;
		month += offset * 3;
		day.set( Calendar.MONTH, month );
		return day;
	}
	
	
	public static LocalDate getFirstOfQuarter(LocalDate date, int offset) {
		// 1-based months: (m - 1) / 3 × 3 + 1 gives 1, 4, 7 or 10; plusMonths then handles year
		// changes.
		int month = (date.getMonthValue()-1)/3*3 + 1;
		return date.withDayOfMonth(1).withMonth(month).plusMonths(offset*3);
	}

	public static DateTime getLastOfQuarter(DateTime date, int offset) {
		DateTime day = new DateTime( date );
		day.set( Calendar.DATE, 1 );
		// First month of quarter offset + 1 minus one day, e.g. August 17 with offset 0: 6 + 3 =
		// 9, October 1 minus a day is September 30.
		int month = day.get( Calendar.MONTH ) / 3 * 3;
		month += (offset+1) * 3;
		day.set( Calendar.MONTH, month );
		day.add( Calendar.DATE, -1 );
		return day;
	}

	public static LocalDate getLastOfQuarter(LocalDate date, int offset) {
		// The quarter's third month, then its lengthOfMonth, e.g. the quarter starting July 1 ends
		// September 30.
		LocalDate firstOfQuarter = getFirstOfQuarter(date, offset);
		LocalDate firstOfThirdMonth = firstOfQuarter.plusMonths(2);
		return firstOfThirdMonth.withDayOfMonth(firstOfThirdMonth.lengthOfMonth());
	}

	public static DateTime getFirstOfYear(DateTime date, int offset) {
		DateTime day = new DateTime( date );
		// Day and month are reset before the year shift, so a February 29 reference never clamps.
		day.set( Calendar.DATE, 1 );
		day.set( Calendar.MONTH, 0 );
		day.add( Calendar.YEAR, offset );
		return day;
	}

	public static LocalDate getFirstOfYear(LocalDate date, int offset) {
		return date.withDayOfYear(1).plusYears(offset);
	}

	public static DateTime getLastOfYear(DateTime date, int offset) {
		// January 1 of year offset + 1 minus one day is December 31 of the year moved by offset.
		DateTime day = new DateTime( date );
		day.set( Calendar.DATE, 1 );
		day.set( Calendar.MONTH, 0 );
		day.add( Calendar.YEAR, offset+1 );
		day.add( Calendar.DATE, -1 );
		return day;
	}

	public static LocalDate getLastOfYear(LocalDate date, int offset) {
		LocalDate firstOfYear = getFirstOfYear(date, offset);
		// lengthOfYear gives 365 or 366, so the day is always December 31.
		return firstOfYear.withDayOfYear(firstOfYear.lengthOfYear());
	}

	/**
	 * Liefert die Kalenderwoche im Jahr (1-52/53).
   */  
  public static int getCalendarWeek(Date date) {
    // Calendar.getInstance uses the default locale's week rules, so the week number follows that
    // locale's first day and minimal days; the DateTime overload uses DateTime's own calendar
    // settings.
    Calendar calendar = Calendar.getInstance();
    calendar.setTime( date );
    return calendar.get( Calendar.WEEK_OF_YEAR );
  }
  
  public static int getCalendarWeek(DateTime date) {
    return date.get( Calendar.WEEK_OF_YEAR );
  }

  /**
   * Returns <code>true</code>, if the year of <code>date</code> is
   * in the range <code>(this year - yearPast) <= year <= (this year + yearFuture)</code>.
   */
  public static boolean isYearValid(DateTime date, int yearPast, int yearFuture) {
    // True when the year lies within [current year - yearPast, current year + yearFuture], e.g.
    // yearPast 1 and yearFuture 2 allow Y-1 to Y+2.
    int year = date.get( Calendar.YEAR );
    int currentYear = new DateTime().get( Calendar.YEAR );
    return year + yearPast >= currentYear && year - yearFuture <= currentYear;
  }

  public static Date createDate( int year, int month, int day ) {
    // month is 0-based as in Calendar; the shorter forms pad the missing fields with zeros.
    return createDate( year, month, day, 0, 0 );
  }

  public static Date createDate( int year, int month, int day, int hour, int minute ) {
    return createDate( year, month, day, hour, minute, 0 );
  }

  public static Date createDate( int year, int month, int day, int hour, int minute, int second ) {
    // Calendar.set(y, m, d, h, min, s) leaves the MILLISECOND field as taken from the current time
    // when the instance was created.
    Calendar calendar = Calendar.getInstance();
    calendar.set( year, month, day, hour, minute, second );
    return calendar.getTime();
  }

  /**
   * <b>Der Formatter muss die Datumsangaben liefern OHNE Zeitzone! Es wird 
   * DateTimeFormatter.ofPattern empfohlen. </b> 
   * <p>
   * Formatiert die gegeben Daten als Liste. Die Liste formatiert aufeinander
   * folgende Daten als Zeitintervall.
   * <br>
   * 2008-12-09, 2008-12-10, 2008-12-11 wird "09.12.2008 - 11.12.2008".
   * 2008-12-09, 2008-12-10, 2008-12-11, 2008-12-15 wird "09.12.2008 - 11.12.2008, 15.12.2008".
   * @param formatter
   * @param dateSeperator  Das Trennzeichen zwischen erstem und letztem Datum eines Zeitintervalls, z.B. " - "
   * @param rangeSeperator  Das Trennzeichen zwischen Zeitintervallen, z.B. ", ". Dem Trennzeichen werden keine Leerzeichen hinzugefügt.
   * Soll mit Leerzeichen getrennt werden, so muss das Leerzeichen in den String aufgenommen werden.
   * @return
   */
  public static String formatDates(Set<DateTime> dates, DateTimeFormatter formatter, String dateSeperator, String rangeSeperator) {
		// Converts to a sorted set of LocalDate, so the time of day is dropped and same-day
		// entries collapse, and formats without an ignore set.
		return formatDates(toLocalDates(dates), null, formatter, dateSeperator, rangeSeperator);
  }

	/**
	 * Formats a collection of dates and compress the output if dates are following each other.
	 * <br/>
	 * Example with DateTimeFormatter.ofPattern("dd.MM.yyyy") with
	 * dates = LocalDate.of(2013, 3, 1), LocalDate.of(2013, 3, 2), LocalDate.of(2013, 3, 4)
	 * and dateSeparator = "-"
	 * rangeSeparator = ", "
	 * <p>
	 * The output will be "01.03.2013-02.03.2013, 04.03.2013".
	 *
	 * @param dates The dates to format.
	 * @param ignoreDates Dates which may lie inside a range without breaking it.
	 * @param formatter The formatter used for each date.
	 * @param dateSeparator String between the first and the last date of a range.
	 * @param rangeSeparator String between ranges.
	 * @return Compressed list of dates in a String.
	 */
	public static String formatDates(Set<LocalDate> dates, Set<LocalDate> ignoreDates, DateTimeFormatter formatter, String dateSeparator, String rangeSeparator) {
		// Writes the first date. Consecutive dates only add dateSeparator once when a run opens.
		// When a run breaks, the run's last date, rangeSeparator and the new date are written. The
		// iteration order of dates decides the output, so callers pass sorted sets. An empty set
		// gives "".
		StringBuffer list = new StringBuffer();
		LocalDate last = null;
		boolean loop = false;
		for (LocalDate date : dates) {
			if (last == null) {
				list.append(date.format(formatter));
			} else if (isEqualOrNextTo(last, date, ignoreDates)) {
				if (!loop) {
					list.append(dateSeparator);
					loop = true;
				}

			} else if (loop) {
				// E.g. March 1, 2 and 4: "01.03.2013", then "-" when the 2nd follows, then at the
				// 4th "02.03.2013, 04.03.2013", giving "01.03.2013-02.03.2013, 04.03.2013".
				list.append(last.format(formatter)).append(rangeSeparator).append(date.format(formatter));
				loop = false;
			} else {
				list.append(rangeSeparator).append(date.format(formatter));
			}
			last = date;
		}

		// Closes a run that was still open at the end of the set by writing its last date.
		if (loop) {
			list.append(last.format(formatter));
			loop = false;
		}

		return list.toString();
	}

	private static boolean isEqualOrNextTo(LocalDate last, LocalDate next, Set<LocalDate> ignore) {
		// Equal dates count as adjacent; otherwise the two are swapped when needed so that last is
		// the earlier date.
		if (last.equals(next)) {
			return true;
		} else if (!last.isBefore(next)) {
			int tempDay = last.getDayOfMonth();
			int tempMonth = last.getMonthValue();
			int tempYear = last.getYear();

			last = LocalDate.of(next.getYear(), next.getMonthValue(), next.getDayOfMonth());
			next = LocalDate.of(tempYear, tempMonth, tempDay);
		}
		LocalDate date = last.plusDays(1);

		// Without an ignore set only a gap of exactly one day counts, e.g. Friday and Monday do
		// not.
		if (ignore == null) {
			return date.equals(next);
		}

		// With an ignore set, every day strictly between must be ignored, e.g. Friday and Monday
		// are adjacent when Saturday and Sunday are in it.
		while (date.isBefore(next)) {
			if (!ignore.contains(date)) {
				return false;
			}
			date = date.plusDays(1);
		}
		return true;
	}

	/**
   * Convertes a list of DateTime objects to a list of LocalDate objects.
   */
  public static Set<LocalDate> toLocalDates(Set<DateTime> dates) {
    // The TreeSet sorts ascending, which formatDates relies on to detect runs.
    SortedSet<LocalDate> localDates = new TreeSet<LocalDate>();
    for (DateTime date : J.iterable( dates )) {
      localDates.add( date.getLocalDate() );
    }
    return localDates;
  }
  
  /**
   * Converts a String in the format "2017-02-06T13:27:51.506+01:00" to LocalDateTime 
   * 06.02.2017 13:27:51
   */
  public static LocalDateTime convertIsoOffsetDateTimeToLocalDateTime(String text) {
    // Parses the offset form, moves the instant to the system zone and drops the zone, e.g.
    // 13:27:51.506+01:00 becomes 12:27:51.506 on a system running at UTC.
    OffsetDateTime offsetDateTime = OffsetDateTime.parse(text, DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    ZonedDateTime zonedDateTime = offsetDateTime.toInstant().atZone( ZoneId.systemDefault() );
    LocalDateTime localDateTime =zonedDateTime.toLocalDateTime();
    
    return localDateTime;
  }
  
  /**
  * Converts a LocalDateTime in the system time zone to a String in the format
  * "2017-02-06T13:27:51.506+01:00".
  */
  public static String convertLocalDateTimeToIsoOffsetDateTime(LocalDateTime localDateTime) {
   
    // The offset is the one the system zone rules give for that local time, then the value is
    // printed in ISO offset form.
    ZoneOffset zoneOffset = ZoneId.systemDefault().getRules().getOffset(localDateTime);
    OffsetDateTime offsetDateTime = OffsetDateTime.of(localDateTime, zoneOffset);
    
    String text = DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(offsetDateTime);
    return text;
  }
  
  /**
   * Return true if date is between and including start and end.
   */
	public static boolean isInside(LocalDate date, LocalDate start, LocalDate end) {
    // A null start or end is an open bound, and a null date is reported as inside.
    if ( start != null && date != null && start.isAfter( date ) ) {
      return false;
    }
    if ( end != null && date != null && end.isBefore( date ) ) {
      return false;
    }
    return true;	
	}

  /**
   * Null gives null; java.sql.Date uses its own toLocalDate, java.sql.Time maps to
   * FixDateTime.EPOCH, and any other Date goes through its epoch milliseconds in the system zone.
   */
  public static LocalDate toLocalDate( Date date ) {    
    if (date != null) {
      if (date instanceof java.sql.Date) {
        return ((java.sql.Date)date).toLocalDate();
      }
      if ( date instanceof Time ) {
        return FixDateTime.EPOCH;
      }
      return Instant.ofEpochMilli( date.getTime() ).atZone( ZoneId.systemDefault() ).toLocalDate();
    }
    return null;
  }

  public static LocalDate toLocalDate(DateTime date) {
    // Null-safe wrapper around getLocalDate.
    return date == null ? null : date.getLocalDate();
  }
  
  /**
   * Split a timespan into months. 
   * Return a list of timespans, one per month, the first starting at start and the last ending at end.
   * If start and end overlap with one month, return only this month.
   * If start is after end, return an empty list.
   * @param start
   * @param end
   * @return
   */
  public static List<Timespan> splitMonths( LocalDate start, LocalDate end ) {
    // E.g. January 15 to March 10 gives January 15–31, February 1–28 and March 1–10; start and end
    // in one month give the single span [start, end]; start after end gives an empty list.
    List<Timespan> months = new ArrayList<>();
    if (start.isAfter( end )) {
      return months;
    }
    Timespan month = new Timespan();
    month.setBegin( start );
    LocalDate first = getFirstOfMonth(start, 0);
    LocalDate last = getLastOfMonth(first, 0);
    // Whole months are emitted while the month's last day is strictly before end; the final span
    // always ends at end, also when end is itself a month's last day.
    while (last.isBefore( end )) {
      month.setEnd( last );
      months.add( month );
      month = new Timespan();
      month.setBegin( getFirstOfMonth(last, 1) );
      last = getLastOfMonth(last, 1);
    }
    last = end;
    month.setEnd(last);
    months.add( month );
    return months;
  }
  
  /**
   * Convert a java.time.LocalDate instance to a java.util.Date instance.
   * @return date converted to a java.util.Date instance.
   */
  public static Date toDate(LocalDate date) {
    // Midnight at the start of date in the system zone, converted to an instant.
    return Date.from( date.atStartOfDay().
        atZone( ZoneId.systemDefault() ).
        toInstant() );
   }
  
  /**
   * Convert a java.time.LocalDateTime instance to a java.util.Date instance.
   * @return dateTime converted to a java.util.Date instance.
   */
  public static Date toDate(LocalDateTime dateTime) {
    // Interprets dateTime in the system zone before converting to an instant.
    return Date.from( dateTime.
        atZone( ZoneId.systemDefault() ).
        toInstant() );
   }

  public static String humanReadableDuration( long millis ) {
    // No day token is used, so hours keep counting past 24; e.g. 3,723,004 ms gives "1:02:03,4".
    return DurationFormatUtils.formatDuration( millis, "H:mm:ss,S" );
  }

  public static long daysBetween( LocalDate start, LocalDate end ) {
    // Null on either side gives 0; otherwise the signed count of days with end exclusive, e.g.
    // March 1 to March 4 gives 3.
    if ( start == null || end == null ) {
      return 0;
    }
    return ChronoUnit.DAYS.between( start, end );
  }

  /**
   * Returns the nth weekday of the month of <code>date</code>. For example if <code>date</code> is
   * in January 2013 and n is second and day Monday, then return 14.01.2013. The second Monday of January.
   *
   * @param date This date is used to find the month.
   * @param weekOfMonth
   * @param calendarDayOfWeek One of the DAY_OF_WEEK constants defines in Calendar.
   */
  public static DateTime getNthWeekdayOfMonth( DateTime date, WeekOfMonth weekOfMonth, int calendarDayOfWeek ) {
    // Starts at the 1st and compares Monday-based weekday numbers. If the wanted weekday falls
    // earlier in the week than the 1st, the search moves into the next week, so setting the
    // weekday yields its first occurrence in the month. E.g. in a month whose 1st is a Tuesday,
    // Monday (1) is before Tuesday (2), so the first Monday is the 7th and the second the 14th.
    DateTime day = new DateTime( date );
    day.set( Calendar.DATE, 1 );

    if (getDayOfWeek( calendarDayOfWeek ) < getDayOfWeek( day.get( Calendar.DAY_OF_WEEK ) )) {
      day.add( Calendar.WEEK_OF_YEAR, 1 );
    }

    day.set( Calendar.DAY_OF_WEEK, calendarDayOfWeek );

    // Second to fourth add one to three weeks; any other value keeps the first occurrence.
    switch (weekOfMonth) {
      case WeekOfMonth2:
        day.add( Calendar.WEEK_OF_YEAR, 1 );
        break;
      case WeekOfMonth3:
        day.add( Calendar.WEEK_OF_YEAR, 2 );
        break;
      case WeekOfMonth4:
        day.add( Calendar.WEEK_OF_YEAR, 3 );
        break;
      case WeekOfMonthLast:
        // The last occurrence is the fifth one if it still lies in the same month four weeks on,
        // otherwise the fourth.
        if (day.getLocalDate().getMonth() == day.getLocalDate().plusWeeks( 4 ).getMonth()) {
          day.add( Calendar.WEEK_OF_YEAR, 4 );
        }
        else {
          day.add( Calendar.WEEK_OF_YEAR, 3 );
        }
        break;
    }

    return day;
  }

  /**
   * Helper method. Converts a Calendar day of week (Sunday is 1) to
   * a day of week with Monday as day 1 and Sunday as day 7.
   *
   * @param calendarDayOfWeek
   */
  public static int getDayOfWeek( int calendarDayOfWeek ) {
    // Calendar SUNDAY (1) becomes 7, and every other value drops by one, e.g. MONDAY 2 gives 1 and
    // SATURDAY 7 gives 6.
    switch (calendarDayOfWeek) {
      case Calendar.SUNDAY:
        return 7;
      default:
        return calendarDayOfWeek-1;
    }
  }
}
