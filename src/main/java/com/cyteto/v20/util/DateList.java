package com.cyteto.v20.util;

import java.util.Comparator;
import java.util.Date;
import java.util.SortedMap;
import java.util.SortedSet;

/**
 *  A sparse sorted list by date that can be used as a table of data
 *  which exists only at some times and can be assumed to be constant on
 *  the calendar between these times, i.e. it represents <i>piecewise-constant</i>
 *  functions. Its implementation has nothing to do with accuracy of such functions.
 *  <p>
 *  Values of the DateList between two keys is calculated just like a step
 *  function. More exact: The value of a key begins at this key and ends, when
 *  the next key begins.
 */
public interface DateList<E> extends SortedMap<Date, E>
{
    
    /**
     *
     * @param date the Date with which the specified value is to be associated
     * @param value the value to be associated with the specified key
     * 
     * @see java.util.Map#put(Object, Object)
     */
    @Override
    E put( Date date, E value );


    /**
     * Gets the value for the given date. If there is no such value, null is
     * returned.
     * <p>
     * @param date The key for the value. Cannot be null.
     * @return The value or null.
     * 
     * @see java.util.Map#get(Object) 
     */
    E get( Date date );
    
    /**
     * Same as {@link #get(Date)}. Uses {@link DateTime#getTime()} to get
     * a date for that.
     * <p>
     * @param date The date key to the value. Cannot be null.
     * @return The E or null, if no such entry exists.
     */
    E get( DateTime date );


    /**
     * @return the first date.
     */
    Date getFirst();


    /**
     * @return the last date.
     */
    Date getLast();
    
    /**
     * Gets dates within a given time period. This time period must be
     * between the first and the last date key or it gives a result
     * with one or no entry at all.
     *  
     * @param start The start date, inclusive.
     * @param end The end date, inclusive.
     */
    @Deprecated
    DateList<E> getAll(Date start, Date end);
    
    
    /**
     * Assumes, that the values of this DateList are numbers and sums these
     * values up for the given date range. The sum is returned as a double, which
     * suits most purposes in life. Start and end are both inclusive.
     * <p>
     * Imagine you want to sum your prices, one per day. You set start to 
     * tomorrow and end until the day after your expected death day. This gives
     * the price you must pay to keep you alive til that day (plus or minus the
     * rounding errors of double arithmetics).
     * <p>
     * @param start The Start date, inclusive.
     * @param end The End date, inclusive.
     */   
    double sum(Date start, Date end);
    

    /**
     * @return getStart date from the DateList.
     */
    Date getStart();


    /**
     * Sets the new start of the DateList.
     *
     * @param start The new start date.
     */
    void setStart(Date start);


    /**
     * Gets the end date of the DateList.
     */
    Date getEnd();


    /**
     * Sets the new end date of the DateList.
     *
     * @param end The new end date.
     */
    void setEnd(Date end);
    
    
    /**
     * Adds a DateList to this. The threshold of the current DateList and the
     * end are expanded, if necessary.
     *
     * @param dateList The DateList with which this DateList should be expanded. Cannot be null.
     */
    void addAll( DateList<E> dateList );
    
    
    /**
     * Returns whether or not the date range between start and end represented
     * by this data is completely inside (or at least aligns with) the thresholds
     * of the data list.
     *
     * @param start The Start date to check being in the data list. Cannot be null.
     * @param end The End date to check being in the data list. Cannot be null.
     * @return true if the data is inside the dates, else false.
     */
    boolean includes(Date start, Date end);
    
    
    /**
     * Returns whether or not a date is in the inclusive range between
     * {@link #getStart()} and {@link #getEnd()}.
     *
     * @param date The Date to check being in the data list. Cannot be null.
     * @return true, if in range, false otherwise.
     */
    boolean includes(Date date);
    
    
    /**
     * Creates TimePeriod objects for valid locations in the list. It is valid,
     * when
     * <ol>
     * <li> at least 2 entries at following days</li>
     * <li> AND the same value between the entries </li>
     * </ol>
     * The value in between does not need to be by equals(), but the comparator
     * has to equal the values.
     *
     * @param comparator The comparator comparing two data objects.
     * @return The list with time periods containing equal values consecutive
     * 
     */
    SortedSet<TimePeriod> createTimePeriods(Comparator<E> comparator);
    
    
    /**
     * Sets a new 1st and a new last parameter if possible such that the
     * existing interval is completely inside the given one.
     * <br>Example:
     * <br>{DateList [01.10.2009 .. 01.12.2009]
     * <br>.. [newFirst .. newLast]}
     * <br>extend( 14.08.2009, 17.01.2010) brings
     * DateList to {DateList [14.08.2009 .. 17.01.2010]}
     * <br>When the existing interval include the given one, interval is not
     * changed.
     * <br>Example1:
     * <br>{DateList [01.10.2009 .. 01.12.2009]
     * <br> [newFirst .. newLast]}
     * <br>extend( 01.11.2009, 11.11.2009) still brings {DateList [01.10.2009
     * .. 01.12.2009] }
     * <br> Example2:
     * {DateList [01.10.2009 .. 01.12.2009]
     * <br> [newFirst .. newLast]}
     * extend( 01.10.2009, 01.12.2009) still brings {DateList [01.10.2009 ..
     * 01.12.2009]
     * <br> [newFirst .. newLast]}
     *
     * @param newFirst The first parameter has to be BEFORE the last one.
     * @param newLast The second parameter has to be AFTER the first one.
     */
    void extend(Date newFirst, Date newLast);
    
}
