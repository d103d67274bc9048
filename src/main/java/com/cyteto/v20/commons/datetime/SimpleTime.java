package com.cyteto.v20.commons.datetime;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

/**
 * A time of day (hours, minutes, seconds, milliseconds) without date or time zone.
 */
public class SimpleTime implements Serializable {

  private static final long serialVersionUID = 1L;

  private final int hour;

  private final int minute;

  private final int second;

  private final int millisecond;


  /**
   * Takes the time of day of the instant in the default time zone; the date is dropped.
   */
  public SimpleTime( Date date ) {
    Calendar calendar = SimpleDate.calendar( date );
    hour = calendar.get( Calendar.HOUR_OF_DAY );
    minute = calendar.get( Calendar.MINUTE );
    second = calendar.get( Calendar.SECOND );
    millisecond = calendar.get( Calendar.MILLISECOND );
  }


  /**
   * This time of day on 1 January 1970 in the time zone of the given calendar, which is cleared
   * and reused.
   */
  public Date toDate( Calendar calendar ) {
    calendar.clear();
    calendar.set( 1970, Calendar.JANUARY, 1, hour, minute, second );
    calendar.set( Calendar.MILLISECOND, millisecond );
    return calendar.getTime();
  }

}
