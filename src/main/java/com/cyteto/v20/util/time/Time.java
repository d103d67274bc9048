/*
 * Represents a time of day as a single count of milliseconds since midnight, accepted from 0 up to
 * and including a full day, so 24:00 can be represented. Constructors take that count directly,
 * derive it from a Date or DateTime, or compose it from hours, minutes, seconds and millis. The
 * getters split it back into those parts by subtracting larger units and dividing, and toString
 * and createDate build on those getters. add is the only method that changes an existing instance.
 */
package com.cyteto.v20.util.time;

import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.StringUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * A very simple time implementation that only stores milliseconds passed
 * since midnight. The day is not specified! The simplicity will hopefully
 * help to keep things simple.
 */
public class Time implements Comparable<Time> {

  public static final Time MIN_TIME = new Time( 0, 0, 0, 0 );

  public static final Time MAX_TIME = new Time( 23, 59, 59, 999 );

  public static final long MILLIS_IN_SECOND = 1000;
  public static final long MILLIS_IN_MINUTE = 60 * MILLIS_IN_SECOND;
  public static final long MILLIS_IN_HOUR = 60 * MILLIS_IN_MINUTE;
  public static final long MILLIS_IN_DAY = 24 * MILLIS_IN_HOUR;

  private long milliSinceMidnight = 0;

  public Time( Date date ) {
    this( DateUtils.getMillisSinceMidnight( date ) );
  }

  public Time( DateTime date ) {
    this( DateUtils.getMillisSinceMidnight( date ) );
  }

  public Time( long milliSinceMidnight ) {
    // The upper bound is inclusive, so MILLIS_IN_DAY, which is 24:00, is accepted.
    if( milliSinceMidnight < 0 || milliSinceMidnight > MILLIS_IN_DAY ) {
      throw new RuntimeException( "Millis since midnight must be between 0 and " + MILLIS_IN_DAY );
    }
    this.milliSinceMidnight = milliSinceMidnight;
  }

  public Time( Time time ) {
    this( time.getMilliSinceMidnight() );
  }

  public Time( int hours, int minutes ) {
    this( hours, minutes, 0 );
  }

  public Time( int hours, int minutes, int seconds ) {
    this( hours, minutes, seconds, 0 );
  }

  public Time( int hours, int minutes, int seconds, int millis ) {
    if( hours < 0 || hours > 24 ) {
      throw new RuntimeException( "Hours must be between 0 and 23" );
    }
    if( minutes < 0 || minutes > 59 ) {
      throw new RuntimeException( "Minutes must be between 0 and 59" );
    }
    if( seconds < 0 || seconds > 59 ) {
      throw new RuntimeException( "Seconds must be between 0 and 59" );
    }
    if( millis < 0 || millis > 999 ) {
      throw new RuntimeException( "Milliseconds must be between 0 and 999" );
    }
    // Hour 24 is allowed only as exactly 24:00, which equals MILLIS_IN_DAY.
    if( hours == 24 && ( minutes > 0 || seconds > 0 || millis > 0 ) ) {
      throw new RuntimeException( "Time must be between 0:00 and 24:00" );
    }
    // Example: 1:02:03.004 gives 4 + 3000 + 120000 + 3600000 = 3723004.
    milliSinceMidnight =
        millis
      + ( seconds * 1000 )
      + ( minutes * MILLIS_IN_MINUTE )
      + ( hours * MILLIS_IN_HOUR );
  }

  @Override
  public int compareTo( Time other ) {
    // The long difference is reduced to -1, 0 or 1 rather than being cast to int.
    long result = milliSinceMidnight - other.getMilliSinceMidnight();
    if( result < 0 ) {
      return -1;
    }
    if( result > 0 ) {
      return 1;
    }
    return 0;
  }

  @Override
  public boolean equals( Object other ) {
    if( other instanceof Time ) {
      return milliSinceMidnight == ( (Time) other ).getMilliSinceMidnight();
    } else {
      return false;
    }
  }

  public long getMilliSinceMidnight() {
    return milliSinceMidnight;
  }

  @Override
  public String toString() {
    String result =
      format( getHours(), 2 )
      + ":"
      + format( getMinutes(), 2 );
    int seconds = getSeconds();
    int millis = getMillis();
    // Seconds are shown only when seconds or millis are nonzero, and millis only when they are
    // nonzero. For example, 9:05 prints as 09:05, and 9:05:07.042 prints as 09:05:07,042.
    if( ( seconds > 0 ) || ( millis > 0 ) ) {
      result += ":" + format( seconds, 2 );
      if( millis > 0 ) {
        result += "," + format( millis, 3 );
      }
    }
    return result;
  }

  private String format( int value, int length ) {
    // It prepends length zeros and keeps the last length characters, so 7 with length 2 becomes
    // 007 and then 07, and 42 with length 3 becomes 00042 and then 042.
    String result = StringUtils.repeat( "0", length ) + value;
    return result.substring( result.length() - length );
  }

  public int getHours() {
    return (int) ( milliSinceMidnight / MILLIS_IN_HOUR );
  }

  public int getMinutes() {
    // For 3723004, subtracting 1 hour leaves 123004, which gives 2 minutes; the next getters leave
    // 3 seconds and then 4 millis. 24:00 yields 24 hours and zero for the rest.
    return (int) ( ( milliSinceMidnight - getHours() * MILLIS_IN_HOUR ) / MILLIS_IN_MINUTE );
  }

  public int getSeconds() {
    return (int) ( ( milliSinceMidnight - getHours() * MILLIS_IN_HOUR - getMinutes() * MILLIS_IN_MINUTE ) / MILLIS_IN_SECOND );
  }

  public int getMillis() {
    return (int) ( milliSinceMidnight - getHours() * MILLIS_IN_HOUR - getMinutes() * MILLIS_IN_MINUTE - getSeconds() * MILLIS_IN_SECOND );
  }

  public Date createDate( Date day ) {
    return createDate( new DateTime( day ) );
  }

  public Date createDate( DateTime day ) {
    // Only the four time-of-day fields are set on the DateTime built from day, so its date part
    // stays as given.
    day = new DateTime( day );
    day.set( Calendar.HOUR_OF_DAY, getHours() );
    day.set( Calendar.MINUTE, getMinutes() );
    day.set( Calendar.SECOND, getSeconds() );
    day.set( Calendar.MILLISECOND, getMillis() );
    return day.getTime();
  }

  /**
   * Same as createDate( day ).
   */
  public Date toDate( Date day ) {
    return createDate( day );
  }

  /**
   * Same as createDate( day ).
   */
  public Date toDate( DateTime day ) {
    return createDate( day );
  }

  public void add( Time time ) {
    milliSinceMidnight += time.getMilliSinceMidnight();
    // A sum past a full day is clamped to 23:59:59.999. For example, 20:00 plus 5:00 is 25 hours
    // and becomes MAX_TIME's value, while a sum of exactly 24:00 is kept.
    if( milliSinceMidnight > MILLIS_IN_DAY ) {
      milliSinceMidnight = MAX_TIME.milliSinceMidnight;
    }
  }

}
