/*
 * Walks LocalDate values from a start toward an end by a signed number of days or months. If the
 * step points away from the end, the constructor leaves current null. next returns current, then
 * advances it and clears it once it passes end. A null start yields nothing, and a null end never
 * stops the walk.
 */
package com.cyteto.v20.util.time;

import com.cyteto.v20.J;
import com.cyteto.v20.util.ComparableUtils;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;

import java.time.LocalDate;
import java.util.Iterator;

public class LocalDateIterator implements Iterator<LocalDate> {

    public enum Period { DAY, MONTH }


    private LocalDate   current;
    private LocalDate   end;
    private Period      period;
    private int         step;


    public LocalDateIterator( LocalDate startTime, LocalDate endTime, Period period, int step ) {

        if ( startTime != null && endTime != null ) {
            if ( (step > 0 && startTime.isAfter( endTime )) || (step < 0 && startTime.isBefore( endTime ))) {
                current = null;
                return;
            }
        }
        current         = startTime;
        end             = endTime;
        this.period     = period;
        this.step       = step;

    }


    public LocalDateIterator( LocalDate start, LocalDate end ) {

        this( start, end, Period.DAY, forward( start, end ) ? 1 : -1 );

    }


    public LocalDateIterator( DateTime start, DateTime end ) {

        // Direction is taken from the two dates, and equal or null dates count as forward with
        // step 1.
        this( start == null ? null : start.getLocalDate(), end == null ? null : end.getLocalDate(), Period.DAY, forward( DateUtils.toLocalDate( start ), DateUtils.toLocalDate( end ) ) ? 1 : -1 );

    }


    private static boolean forward( LocalDate start, LocalDate end ) {

        if ( !J.isNull( start ) && !J.isNull( end ) ) {
            return ComparableUtils.compare( start, end ) <= 0;
        }
        return true;

    }


    public boolean hasNext() {

        return current != null;

    }


    public LocalDate next() {

        LocalDate    result      = current;
        // plusMonths clamps to the month's last day, and later steps start from the clamped date,
        // e.g. 31 Jan 2024 with step 1 gives 31 Jan, 29 Feb, 29 Mar.
        current = period == Period.DAY ? current.plusDays( step ) : current.plusMonths( step );
        if ( end != null && (step > 0 && current.isAfter( end ) || step < 0 && current.isBefore( end ))) {
            current = null;
        }
        return result;

    }


    public void remove() {

    }

}
