package com.cyteto.v20.util.time;

import com.cyteto.v20.util.DateTime;

import java.util.Iterator;

/**
 * Hands out successive results of calculateNext, limited either by an end date or by a count of
 * dates. The first date is computed in the constructor.
 */
public class RecurringDatesIterator implements Iterator<DateTime> {


    private final RecurringDates recurringDates;

    private DateTime current;

    private int counter = 0;

    private boolean finished = false;

    private final DateTime end;

    private final int previewPeriods;

    private String message;


    public RecurringDatesIterator( RecurringDates recurringDates, DateTime start, DateTime end ) {
        this.recurringDates = recurringDates;
        this.end = end;
        // -1 marks that no count limit applies.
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

        // counter counts the dates computed so far, so a previewPeriods of n yields n dates and 0
        // yields none.
        if ( previewPeriods != -1 ) {
            if ( counter >= previewPeriods ) {
                finished = true;
                message = "Cannot read more than " + previewPeriods + " periods.";
            }
        }

        if ( end != null ) {
            if ( current != null ) {
                // The check uses current, the date that next() is handing out. A further date is
                // computed only while current is not after end.
                if ( current.compare( end ) > 0 ) {
                    finished = true;
                    message = "Cannot read past end date: " + end;
                }
            }
        }

        if ( !finished ) {
            // The previous date is passed with includeStart set to true.
            DateTime next = recurringDates.calculateNext( start, true );
            current = next;
            ++counter;
        }

    }


    @Override
    public boolean hasNext() {
        return !finished;
    }


    @Override
    public DateTime next() {
        if ( finished ) {
            // message names the limit that ended the iteration.
            throw new IllegalStateException( message );
        }
        DateTime next = current;
        loadNext( next );
        return next;
    }


}
