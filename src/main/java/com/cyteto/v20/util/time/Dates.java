package com.cyteto.v20.util.time;

import java.util.Date;
import java.util.Iterator;

/**
 * The dates from start to end inclusive, moving by step units of the Calendar field period, for
 * use in a for-each loop. Each loop gets a fresh DateIterator.
 */
public class Dates implements Iterable<Date> {

    private final Date start;
    private final Date end;
    private final int period;
    private final int step;


    public Dates( Date start, Date end, int period, int step ) {
        this.start = start;
        this.end = end;
        this.period = period;
        this.step = step;
    }


    public Iterator<Date> iterator() {
        return new DateIterator( start, end, period, step );
    }

}
