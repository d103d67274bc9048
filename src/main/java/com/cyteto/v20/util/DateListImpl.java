/*
 * Stores dated values in a TreeMap, so keys are kept in ascending date order, and tracks two
 * separate pairs of bounds. first and last follow only the keys passed to put, while start and end
 * describe a covered range that can also be set directly and that put, addAll and extend widen.
 * The static getAllImpl, sumImpl and createTimePeriodsImpl accept any DateList, and the instance
 * methods pass this to them.
 */
package com.cyteto.v20.util;

import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * A DateList implementation based on a TreeMap.
 */
public class DateListImpl<E> extends TreeMap<Date, E> implements DateList<E>
{
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Earliest and latest key passed to put; removing entries through TreeMap methods does not
     * update them.
     */
    private Date first;
    private Date last;
    
    /**
     * Covered range used by includes; it may lie outside the stored keys when set through the
     * constructor, setStart, setEnd or extend.
     */
    private Date start;
    private Date end;
    
    
    public DateListImpl()
    {
        super();
    }


    public DateListImpl(Date start, Date end)
    {
        super();
        setStart( start );
        setEnd( end );
    }


    /**
     * Each key widens first/last and start/end through DateUtils.getMin and getMax before the
     * entry is stored.
     */
    @Override
    public E put(Date date, E value)
    {
        first = DateUtils.getMin(first, date);
        last = DateUtils.getMax(last, date);

        start = DateUtils.getMin(start, date);
        end = DateUtils.getMax(end, date);

        return super.put( date, value );
    }


    @Override
    public E get( Date date )
    {
        return super.get( date );
    }
    

    @Override
    public E get( DateTime date )
    {
        return super.get( date.getTime() );
    }


    @Override
    public Date getFirst()
    {
        return first;
    }


    @Override
    public Date getLast()
    {
        return last;
    }
    
    
    @Deprecated
    @Override
    public DateList<E> getAll(Date start, Date end) 
    {
        return getAllImpl(start, end, this);
    }
    
    
    /**
     * Implements {@link DateList#getAll(java.util.Date, java.util.Date)}
     * in a static way. Therefore, it can also be used by other implementations
     * or algorithms that operate on DateLists.
     * <p>
     * @param start The Start date.
     * @param end The End date.
     * @param dateList The DateList to use.
     * @return The copied and adjusted DateList.
     * 
     * @deprecated Only for backward compatibility.
     */
    @Deprecated
    static public <E> DateList<E>  getAllImpl( Date start, Date end, DateList<E> dateList )
    {
        DateList<E> result = new SpeedDateList<E>(start, end);
        Iterator i = dateList.keySet().iterator();
        while (i.hasNext()) 
        {
            Date date = (Date) i.next();
            // A null bound leaves that side open; otherwise dates before start or after end are
            // skipped, so both bounds are inclusive.
            if( (start != null) && (start == null || date.before(start)) 
                    || (end != null) && (end == null || date.after(end)) )
                continue;
            result.put(date, (E)dateList.get(date));
        }
        return result;
    }


    @Override
    public double sum(Date start, Date end)
    {
        return sumImpl(start, end, this);
    }
    
    
    static public <E> double sumImpl(Date start, Date end, DateList<E> dateList)
    {
        double result = 0.0;
        Iterator i = dateList.keySet().iterator();
        while (i.hasNext()) 
        {
            Date date = (Date) i.next();
            if( (start != null) && (start == null || date.before(start)) 
                    || (end != null) && (end == null || date.after(end)) )
                continue;
            // Uses the same inclusive, null-open filter as getAllImpl; every value in range must
            // be a non-null Number, or the cast or the call throws.
            result+=((Number)dateList.get(date)).doubleValue();
        }
        return result;
    }
    

    @Override
    public Date getStart()
    {
        return start;
    }


    @Override
    public void setStart(Date start)
    {
        this.start = start;
    }


    @Override
    public Date getEnd()
    {
        return end;
    }


    @Override
    public void setEnd(Date end)
    {
        this.end = end;
    }


    @Override
    public void addAll(DateList<E> dateList)
    {
        for(Iterator<Date> it = dateList.keySet().iterator(); it.hasNext();)
        {
            Date date = it.next();
            put(date, dateList.get(date));            
        }
        // Runs after the puts, so start and end already cover the other list's keys; the other
        // list's start and end, and this list's start and end, must be non-null here, since
        // Date.before and Date.after throw on null.
        if(dateList.getStart().before(start)) start = dateList.getStart();
        if(dateList.getEnd().after(end)) end = dateList.getEnd();
    }
    
    
    @Override
    public boolean includes(Date start, Date end)
    {
        // Checking both endpoints is enough, because the range is one continuous interval.
        return includes(start) && includes(end);
    }
    
    
    @Override
    public boolean includes(Date date)
    {
        // An unset range includes nothing; otherwise both bounds count as inside.
        if( start == null || end == null )
            return false;
        return !date.before(start) && !date.after(end);
    }
        
    
    @Override
    public SortedSet<TimePeriod> createTimePeriods( Comparator<E> comparator )
    {
        return createTimePeriodsImpl(comparator, this);
    }
    
    
    /**
     * Implements {@link #createTimePeriods(Comparator)}
     * in a static way. Therefore, it can also be used by other implementations.
     *
     * @param comparator The comparator comparing two data objects.
     * @param dateList The DateList to use.
     * @return The list with time periods containing equal values consecutive
     * 
     */
    static public <E> SortedSet<TimePeriod> createTimePeriodsImpl( Comparator<E> comparator, DateList<E> dateList )
    {
        SortedSet<TimePeriod> result = new TreeSet<TimePeriod>();
        TimePeriod currentPeriod = null;
        E lastValue = null;
        Iterator<Date> i = dateList.keySet().iterator();
        while( i.hasNext() ) 
        {
            Date date = i.next();
            
            E value = dateList.get(date);
            // Entries are visited in ascending date order; each one either extends the open period
            // or starts a new period running from the date to itself.
            if(currentPeriod==null)
            {
                currentPeriod = new TimePeriod(date, date);
                result.add(currentPeriod);  
            }
            else if( DateUtils.sameDayOrNext( currentPeriod.getEnd().getTime(), date ) 
                    && comparator.compare(lastValue, value)==0 )
                currentPeriod.setEnd(new DateTime(date));
            else 
            {
                // A value the comparator does not rate equal to the previous one starts a new
                // period even on an adjacent day, so values A then B yield two periods of one date
                // each.
                currentPeriod = new TimePeriod(date, date);
                result.add(currentPeriod);
            }
            // The next entry is compared against this value, so equality is tested between
            // neighbours rather than against the period's first value.
            lastValue = value;
        }

        
        return result;
    }


    @Override
    public void extend(Date start, Date end)
    {
        // Widens only: a range that already contains the given dates is left unchanged.
        this.start = DateUtils.getMin(this.start, start);
        this.end  =DateUtils.getMax(this.end, end);
    }
   
}
