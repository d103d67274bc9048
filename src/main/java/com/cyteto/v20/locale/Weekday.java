package com.cyteto.v20.locale;

import com.cyteto.v20.util.DateTimeBase;

import java.util.Calendar;
import java.util.Date;

/**
 * The localizeable names of a day of the week ({@link com.cyteto.v20.util.time.Weekday}), taken
 * from the caption category "Calendar": "Monday" and "Mon" and so on.
 */
public class Weekday {

  private static final String[] NAMES = {
    "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"
  };

  private final com.cyteto.v20.util.time.Weekday weekday;


  private Weekday (com.cyteto.v20.util.time.Weekday weekday) {
    this.weekday = weekday;
  }


  public static Weekday forDate (Date date) {
    Calendar calendar = Calendar.getInstance ();
    calendar.setTime (date);
    return new Weekday (com.cyteto.v20.util.time.Weekday.getWeekdayForCalendarCode (
                          calendar.get (Calendar.DAY_OF_WEEK)));
  }


  public static Weekday forDate (DateTimeBase date) {
    return forDate (date.getTimeImpl ());
  }


  private String getName () {
    return NAMES[weekday.getCalendarCode () - Calendar.SUNDAY];
  }


  public LocalizedString getCaption () {
    return new LocalizedString ("Calendar", getName ());
  }


  /**
   * The first three letters of the English name, as in "Mon".
   */
  public LocalizedString getShortCaption () {
    return new LocalizedString ("Calendar", getName ().substring (0, 3));
  }

}
