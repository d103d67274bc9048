/*
 * Holds a DateTime as a java.util.Date at midnight in the system time zone, plus a Calendar set to
 * the same instant. LicenseContent stores its validity dates in this form and turns them back into
 * DateTime on request.
 */
package com.cyteto.v20.license;

import com.cyteto.v20.util.DateTime;

import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateTimeAdapter {

        private Calendar calendar1;
        private Date date;

        public DateTimeAdapter( DateTime dateTime ) {
            if ( dateTime != null ) {
                // Only the date is kept: a DateTime on some day at 15:30 becomes 00:00 of that day
                // in the system default zone.
                ZonedDateTime zdt = dateTime.getLocalDate().atTime( LocalTime.MIDNIGHT ).atZone( ZoneId.systemDefault() );
                date = Date.from( zdt.toInstant() );
                calendar1 = new GregorianCalendar();
                calendar1.setTime( date );
            }
        }

        public DateTime getDateTime() {
            return new DateTime( date );
        }

}
