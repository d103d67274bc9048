/*
 * Walks over java.util.Date values from a start date toward an end date by moving a DateTime
 * cursor by a Calendar field and a signed step. If the step points away from the end, the
 * constructor leaves the cursor null, so hasNext is false at once. next hands out the current
 * date, advances the cursor, and clears it once it passes the end.
 */
package com.cyteto.v20.util.time;

import com.cyteto.v20.J;
import com.cyteto.v20.util.ComparableUtils;
import com.cyteto.v20.util.DateTime;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

public class DateIterator implements Iterator<Date> {

    private DateTime  current;
    private DateTime  end;
    private int       period;
    private int       step;


    public DateIterator( Date startTime, Date endTime, int period, int step ) {

        if ( ! J.isNull( startTime ) && ! J.isNull( endTime ) ) {
            if ( (step > 0 && startTime.after( endTime )) || (step < 0 && startTime.before( endTime ))) {
                current = null;
                return;
            }
        }
        current         = new DateTime( startTime );
        end             = new DateTime( endTime );
        this.period     = period;
        this.step       = step;

    }


    public DateIterator( Date start, Date end ) {

        // The direction follows the dates: 5 Jan to 1 Jan gives step -1 and yields 5, 4, 3, 2, 1,
        // and equal dates yield one element.
        this( start, end, Calendar.DAY_OF_MONTH, forward( start, end ) ? 1 : -1 );

    }


    public DateIterator( DateTime start, DateTime end ) {

        this( start == null ? null : start.getTime(), end == null ? null : end.getTime(), Calendar.DAY_OF_MONTH, forward( start, end ) ? 1 : -1 );

    }


    private static boolean forward( Comparable start, Comparable end ) {

        if ( !J.isNull( start ) && !J.isNull( end ) ) {
            return ComparableUtils.compare( start, end ) <= 0;
        }
        return true;

    }


    public boolean hasNext() {

        return ! J.isNull( current );

    }


    public Date next() {

        DateTime    result      = new DateTime( current );
        current.add( period, step );
        // The end date itself is still returned; only a cursor strictly past it ends iteration, so
        // call next only while hasNext is true.
        if ( ! J.isNull( end ) && (step > 0 && current.compareTo( end ) > 0 || step < 0 && current.compareTo( end ) < 0)) {
            current = null;
        }
        return result.getTime();

    }


    public void remove() {

    }

}
