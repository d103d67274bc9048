/*
 * Iterates the occurrences of a RecurringDates rule, limited either by an end date or by a count
 * of periods. Each date is computed one step ahead in loadNext, so hasNext only reads the finished
 * flag, and next returns the stored date and computes its successor from it.
 */
package com.cyteto.v20.util.time;

import com.cyteto.v20.util.DateTime;

import java.util.Iterator;

public class RecurringDatesIterator implements Iterator<DateTime> {


    private final RecurringDates recurringDates;

    private DateTime current;

    private int counter = 0;

    private boolean finished = false;

    private final DateTime end;

    /**
     * -1 marks end-date mode, where no count limit applies.
     */
    private final int previewPeriods;

    /**
     * Kept for the IllegalStateException that next throws once iteration has finished.
     */
    private String message;


    public RecurringDatesIterator( RecurringDates recurringDates, DateTime start, DateTime end ) {
        this.recurringDates = recurringDates;
        this.end = end;
        previewPeriods = -1;
        loadNext( start );
    }


    public RecurringDatesIterator( RecurringDates recurringDates, DateTime start, int previewPeriods ) {
        this.recurringDates = recurringDates;
        this.previewPeriods = previewPeriods;
        end = null;
        loadNext( start );
    }


    private void loadNext( DateTime start ) {

        if ( previewPeriods != -1 ) {
            // Example: with previewPeriods 3, dates are computed at counter 0, 1 and 2, and the
            // fourth call finishes, so three dates are returned; with 0 the iterator is empty from
            // the start.
            if ( counter >= previewPeriods ) {
                finished = true;
                message = "Cannot read more than " + previewPeriods + " periods.";
            }
        }

        if ( !finished ) {
            // Only the first call may return start itself; later calls pass the previous date.
            DateTime next = recurringDates.calculateNext( start, counter == 0 );
            current = next;
            ++counter;
        }

        if ( end != null ) {
            if ( current != null ) {
                // The check uses the date just computed, so no date after end is handed out.
                if ( current.compare( end ) > 0 ) {
                    finished = true;
                    message = "Cannot read past end date: " + end;
                }
            }
        }

    }


    @Override
    public boolean hasNext() {
        return !finished;
    }


    @Override
    public DateTime next() {
        if ( finished ) {
            throw new IllegalStateException( message );
        }
        DateTime next = current;
        loadNext( next );
        return next;
    }


}
