package com.cyteto.v20.commons.datetime;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

/**
 * A date with time of day, without time zone: the local date and time an instant has in the
 * default time zone.
 */
public class SimpleDateTime implements Serializable {

  private static final long serialVersionUID = 1L;

  private final int year;

  /** Zero-based, as Calendar.MONTH. */
  private final int month;

  private final int day;

  private final int hour;

  private final int minute;

  private final int second;

  private final int millisecond;


  public SimpleDateTime( Date date ) {
    Calendar calendar = SimpleDate.calendar( date );
    year = calendar.get( Calendar.YEAR );
    month = calendar.get( Calendar.MONTH );
    day = calendar.get( Calendar.DAY_OF_MONTH );
    hour = calendar.get( Calendar.HOUR_OF_DAY );
    minute = calendar.get( Calendar.MINUTE );
    second = calendar.get( Calendar.SECOND );
    millisecond = calendar.get( Calendar.MILLISECOND );
  }


  /**
   * This date and time in the time zone of the given calendar, which is cleared and reused.
   */
  public Date toDate( Calendar calendar ) {
    calendar.clear();
    calendar.set( year, month, day, hour, minute, second );
    calendar.set( Calendar.MILLISECOND, millisecond );
    return calendar.getTime();
  }

}
