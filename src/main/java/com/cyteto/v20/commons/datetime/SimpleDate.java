package com.cyteto.v20.commons.datetime;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

/**
 * A calendar date (year, month, day) without time of day or time zone.
 */
public class SimpleDate implements Serializable {

  private static final long serialVersionUID = 1L;

  private final int year;

  /** Zero-based, as Calendar.MONTH. */
  private final int month;

  private final int day;


  /**
   * Takes the date the calendar is set to, in the calendar's time zone.
   */
  public SimpleDate( Calendar calendar ) {
    year = calendar.get( Calendar.YEAR );
    month = calendar.get( Calendar.MONTH );
    day = calendar.get( Calendar.DAY_OF_MONTH );
  }


  /**
   * Takes the date of the instant in the default time zone.
   */
  public SimpleDate( Date date ) {
    this( calendar( date ) );
  }


  /**
   * A new calendar in the default time zone, set to midnight of this date.
   */
  public Calendar toCalendar() {
    Calendar calendar = Calendar.getInstance();
    calendar.clear();
    calendar.set( year, month, day );
    return calendar;
  }


  /**
   * Midnight of this date in the time zone of the given calendar, which is cleared and reused.
   */
  public Date toDate( Calendar calendar ) {
    calendar.clear();
    calendar.set( year, month, day );
    return calendar.getTime();
  }


  static Calendar calendar( Date date ) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime( date );
    return calendar;
  }

}
