/*
 * Adds a day count to a SimpleDate through Calendar, so 31 January plus 1 gives 1 February.
 */
package com.cyteto.v20.commons;

import com.cyteto.v20.commons.datetime.SimpleDate;

import java.util.Calendar;

public class DATE {


  public static SimpleDate add( SimpleDate d, int days ) {

    Calendar cal = d.toCalendar();
    cal.add( Calendar.DAY_OF_MONTH, days );
    return new SimpleDate( cal );

  }

}
