/*
 * Maps each day of the week to its java.util.Calendar day constant and a workday flag. Monday to
 * Friday are marked as workdays, and Saturday and Sunday are not. Looking a day up by Calendar
 * code, filtering by the flag and rotating the week to start on a chosen day are each done by
 * scanning values() or a fixed array.
 */
package com.cyteto.v20.util.time;

import com.cyteto.v20.application.BsmRuntimeException;
import com.cyteto.v20.locale.Loc;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public enum Weekday {
  
  MONDAY    ( Calendar.MONDAY     , true  ),
  TUESDAY   ( Calendar.TUESDAY    , true  ),
  WEDNESDAY ( Calendar.WEDNESDAY  , true  ),
  THURSDAY  ( Calendar.THURSDAY   , true  ),
  FRIDAY    ( Calendar.FRIDAY     , true  ),
  SATURDAY  ( Calendar.SATURDAY   , false ),
  SUNDAY    ( Calendar.SUNDAY     , false );

  private final int   calendarCode;
  private final boolean isWorkday;

  Weekday( int calendarCode, boolean isWorkday ) {
    this.calendarCode = calendarCode;
    this.isWorkday = isWorkday;
  }

  public boolean isWorkday() {
    return isWorkday;
  }

  public boolean isWeekend() {
    return !isWorkday;
  }

  /**
   * The result does not depend on the receiver: every constant returns a new list of Monday to
   * Friday in declaration order.
   */
  public List<Weekday> getWorkdays() {
    List<Weekday> result = new ArrayList<>();
    for( Weekday weekday : Weekday.values() ) {
      if( weekday.isWorkday ) {
        result.add( weekday );
      }
    }
    return result;
  }

  public List<Weekday> getWeekends() {
    List<Weekday> result = new ArrayList<>();
    for( Weekday weekday : Weekday.values() ) {
      if( !weekday.isWorkday ) {
        result.add( weekday );
      }
    }
    return result;
  }

  /**
   * @param calendarCode  As in java.util.Calendar.MONDAY
   *
   * @return  The Weekday which corresponds to the given Calendar.DAY-code
   */
  public static Weekday getWeekdayForCalendarCode( int calendarCode ) {
    // This is a linear scan of the seven constants; a code that matches none of Calendar's day
    // constants reaches the localized exception.
    for( Weekday weekday : Weekday.values() ) {
      if( weekday.calendarCode == calendarCode ) {
        return weekday;
      }
    }
    throw new BsmRuntimeException(
      Loc.error( "Invalid weekday code: $0. Please check java.util.Calendar.MONDAY...SUNDAY.", calendarCode )
    );
  }

  /**
   * @return  Calendar code as defined in java.util.Calendar.MONDAY
   */
  public int getCalendarCode() {
    return calendarCode;
  }

  /**
   * Returns the seven weekdays in order, starting with the given weekday.
   *
   * @param firstDayOfWeek  The weekday to start with
   *
   * @return  Seven days, starting with Weekday
   */
  public static List<Weekday> order( Weekday firstDayOfWeek ) {
    List<Weekday> result = new ArrayList<>();
    // The array holds Monday to Sunday followed by Monday to Saturday, so seven consecutive days
    // follow any start. For example, SUNDAY matches the seventh entry and the loop collects Sunday
    // to Saturday.
    Weekday[] order = new Weekday[] {
      MONDAY,
      TUESDAY,
      WEDNESDAY,
      THURSDAY,
      FRIDAY,
      SATURDAY,
      SUNDAY,
      MONDAY,
      TUESDAY,
      WEDNESDAY,
      THURSDAY,
      FRIDAY,
      SATURDAY
    };
    boolean found = false;
    for( Weekday weekday : order ) {
      if( !found && weekday == firstDayOfWeek ) {
        found = true;
      }
      if( found ) {
        result.add( weekday );
      }
      // The loop returns as soon as seven days are collected. A null firstDayOfWeek never matches,
      // so the list stays empty to the end.
      if( result.size() == 7 ) {
        return result;
      }
    }
    return result;
  }

}
