package com.cyteto.v20.collab.icalendar;

import java.util.Date;

import net.fortuna.ical4j.model.Dur;
import net.fortuna.ical4j.model.property.Duration;

/**
 * Helpers for ical4j values.
 */
public class IcalUtils {

    /**
     * @return the length of the duration in milliseconds when it starts at start; 0 without a
     *         duration. Months and years count by the calendar from start.
     */
    public static long getMillis(Date start, Duration duration) {
        if(duration == null || duration.getDuration() == null || start == null) {
            return 0;
        }
        Dur dur = duration.getDuration();
        return dur.getTime(start).getTime() - start.getTime();
    }

}
