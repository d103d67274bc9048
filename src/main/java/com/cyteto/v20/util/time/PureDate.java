/*
 * Holds a calendar date as a year, a Month constant and a day-of-month byte, with a null state
 * marked by a null month. The no-argument constructor, a null DateTime and a null Date all produce
 * that state. Equality, hashing and ordering all go through one lazily built compound key, and
 * null dates take CompoundComparable.MINIMUM, so they equal each other and sort first. Every
 * arithmetic method converts to a DateTime, lets Calendar do the work and builds a new PureDate,
 * so instances keep their fields after construction.
 */
package com.cyteto.v20.util.time;

import com.cyteto.v20.common.Month;
import com.cyteto.v20.util.CompoundComparable;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleCompoundComparable;
import com.cyteto.v20.util.lang.Nullable;

import java.util.Calendar;
import java.util.Date;

/**
 * Date without any time information, i.e. conscious of day, month, and year, but not of hours or seconds, and so on.
 */
public class PureDate implements Comparable<PureDate>, Nullable {


    public static Month getMonth( DateTime date ) {

        // Calendar.MONTH is zero-based, so this indexes Month.values() directly and relies on
        // Month listing January first, in calendar order.
        return Month.values()[date.get( Calendar.MONTH )];

    }


    private int             year;
    private Month           month;
    private byte            day;
    /**
     * Built once by getKey; it stays valid because year, month and day are not reassigned after
     * construction.
     */
    private SimpleCompoundComparable  key;


    public PureDate( int year, Month month, byte day ) {

        this.year   = year;
        this.month  = month;
        this.day    = day;

    }


    public PureDate( int year, Month month, int day ) {

        this.year   = year;
        this.month  = month;
        // The cast keeps the low byte, and day-of-month values up to 31 fit unchanged.
        this.day    = (byte) day;

    }


    public PureDate() {

        month  = null; // Null value

    }


    public PureDate( DateTime date ) {

        if ( date != null ) {

            year    = date.get( Calendar.YEAR );
            month   = getMonth( date );
            day     = (byte) date.get( Calendar.DAY_OF_MONTH );

        }

    }


    public PureDate( Date date ) {

        this( date == null ? null : new DateTime( date ) );

    }


    public PureDate( PureDate date ) {

        // Copying a null date leaves month null, so the copy is null too.
        if ( ! date.isNull() ) {

            year    = date.year;
            month   = date.month;
            day     = date.day;

        }

    }


    public int getYear() {
        return year;
    }


    public Month getMonth() {
        return month;
    }


    public byte getDay() {
        return day;
    }


    @Override
    public boolean equals( Object other ) {

        if ( other instanceof PureDate ) {

            PureDate    otherDate   = (PureDate) other;
            return getKey().equals( otherDate.getKey() );

        }
        else {
            return false;
        }

    }


    @Override
    public int hashCode() {

        return getKey().hashCode();

    }


    private CompoundComparable getKey() {

        if ( key == null ) {
            if ( isNull() ) {
                key     = CompoundComparable.MINIMUM;
            }
            else {

                key     = new SimpleCompoundComparable(
                                    year, month, day
                                );
            }
        }
        return key;

    }


    @Override
    public int compareTo( PureDate other ) {

        return getKey().compareTo( other.getKey() );

    }


    public boolean before( PureDate other ) {

        return compareTo( other ) < 0;

    }

    public boolean after( PureDate other ) {

        return compareTo( other ) > 0;

    }


    @Override
    public boolean isNull() {

        return month  == null;

    }


    @Override
    public String toString() {

        if ( isNull() ) return "null";

        // The month ordinal is zero-based, hence the +1; e.g. 2024, MARCH, 7 prints 2024-03-07.
        return year + "-" + twoDigit( month.ordinal() + 1 ) + "-" + twoDigit( day );

    }


    private String twoDigit( int num ) {

        return num < 10 ? "0" + num : "" + num;

    }


    public PureDate addDays( int days ) {

        DateTime    date    = new DateTime( this );
        date.add( Calendar.DAY_OF_MONTH, days );
        return new PureDate( date );

    }


    public int distance( PureDate other ) {

        // Days are counted by stepping one at a time, so cost grows with the gap. A later this
        // returns the negated reverse distance, e.g. 2024-02-27 to 2024-03-01 is 3 and the reverse
        // is -3.
        if ( this.equals( other ) ) return 0;

        if ( this.after( other ) ) return - other.distance( this );

        PureDate     counter = new PureDate( this );
        int     distance    = 0;

        while ( counter.before( other ) ) {

            counter = counter.addDays( 1 );
            distance++;

        }

        return distance;

    }


    public int diff( PureDate other ) {

        return this.distance( other );

    }


    public DateTime getDateTime() {

        return new DateTime( this );

    }


    public Date getDate() {

        return new DateTime( this ).getTime();

    }


    public PureDate addMonth( int months ) {

        DateTime    date    = new DateTime( this );
        date.add( Calendar.MONTH, months );
        return new PureDate( date );

    }


    public PureDate addYear( int years ) {

        DateTime    date    = new DateTime( this );
        date.add( Calendar.YEAR, years );
        return new PureDate( date );

    }


    public PureDate setDay( int day ) {

        DateTime    date    = new DateTime( this );
        date.set( Calendar.DAY_OF_MONTH, day );
        return new PureDate( date );

    }


    public PureDate setMonth( Month month ) {

        DateTime    date    = new DateTime( this );
        // The zero-based ordinal goes straight to Calendar.MONTH, mirroring getMonth.
        date.set( Calendar.MONTH, month.ordinal() );
        return new PureDate( date );

    }

}
