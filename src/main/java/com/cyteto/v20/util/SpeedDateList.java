/*
 * Maps dates to values in date order, backed by a TreeMap, and keeps a separate start/end range.
 * The range can be set directly or via extend, and getStart, getEnd and includes widen it on
 * demand so that it covers every stored key. The range only grows in this way: removing entries
 * never narrows it. Range queries, sums and time-period building are delegated to static helpers
 * in DateListImpl, passing this list.
 */
package com.cyteto.v20.util;

import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;

public class SpeedDateList<E> implements DateList<E> {

    private final TreeMap<Date, E> data;
    private Date start;
    private Date end;
    /**
     * Set to true by put, remove, putAll, clear and addAll, and reset to false by ensureStartEnd.
     */
    private boolean startEndDirty;

    public SpeedDateList() {
        data = new TreeMap<>();
        startEndDirty = false;
    }

    /**
     * The bounds are stored as given. Any keys added later can still widen them when the range is
     * next read.
     */
    public SpeedDateList( final Date start, final Date end ) {
        this();
        setStart( start );
        setEnd( end );
    }

    @Override
    public int size() {
        return data.size();
    }

    @Override
    public boolean isEmpty() {
        return data.isEmpty();
    }

    @Override
    public boolean containsKey( final Object key ) {
        return data.containsKey( key );
    }

    @Override
    public boolean containsValue( final Object value ) {
        return data.containsValue( value );
    }

    @Override
    public E get( final Object key ) {
        return data.get( key );
    }

    @Override
    public E put( final Date date, final E value ) {
        startEndDirty = true;
        return data.put( date, value );
    }

    @Override
    public E remove( final Object key ) {
        startEndDirty = true;
        return data.remove( key );
    }

    @Override
    public void putAll( final Map<? extends Date, ? extends E> m ) {
        startEndDirty = true;
        data.putAll( m );
    }

    @Override
    public void clear() {
        startEndDirty = true;
        data.clear();
    }

    @Override
    public E get( final Date date ) {
        return data.get( date );
    }

    @Override
    public E get( final DateTime date ) {
        // Looks up the entry whose key equals the value returned by date.getTime().
        return data.get( date.getTime() );
    }

    @Override
    public Date getFirst() {
        // TreeMap.firstKey throws NoSuchElementException on an empty map, so an empty list yields
        // null here rather than an exception.
        try {
            return firstKey();
        }
        catch ( NoSuchElementException ex ) {
            return null;
        }
    }

    @Override
    public Date getLast() {
        try {
            return lastKey();
        }
        catch ( NoSuchElementException ex ) {
            return null;
        }
    }

    @Override
    public DateList<E> getAll( final Date start, final Date end ) {
        return DateListImpl.getAllImpl( start, end, this );
    }

    @Override
    public double sum( final Date start, final Date end ) {
        return DateListImpl.sumImpl( start, end, this );
    }

    @Override
    public Date getStart() {
        ensureStartEnd();
        return start;
    }

    // Widens start and end so that they cover all stored dates.
    private void ensureStartEnd() {
        // On an empty map the bounds are left as they are, so an explicitly set range survives.
        // For example, with start Jan 5 and a first key of Jan 3, start becomes Jan 3; a first key
        // of Jan 7 leaves start at Jan 5.
        if ( data.size() > 0 ) {
            final Date first = firstKey();
            if ( start == null || first.compareTo( start ) < 0 ) {
                this.start = first;
            }
            final Date last = lastKey();
            if ( end == null || last.compareTo( end ) > 0 ) {
                this.end = last;
            }
        }
        this.startEndDirty = false;
    }

    @Override
    public void setStart( final Date start ) {
        this.start = start;
    }

    @Override
    public Date getEnd() {
        ensureStartEnd();
        return end;
    }

    @Override
    public void setEnd( final Date end ) {
        this.end = end;
    }

    @Override
    public void addAll( final DateList<E> dateList ) {
        this.startEndDirty = true;
        // Entries from dateList overwrite existing entries that have equal dates. The other list's
        // own start/end are not copied.
        data.putAll( dateList );
    }

    @Override
    public boolean includes( final Date start, final Date end ) {
        // The range is one contiguous interval, so the whole span [start, end] is inside it when
        // both endpoints are.
        return includes( start ) && includes( end );
    }

    @Override
    public boolean includes( final Date date ) {
        ensureStartEnd();
        // Both bounds stay null only when neither was set and no key was ever present to widen
        // them.
        if ( start == null || end == null ) {
            return false;
        }
        // Both bounds are inclusive, so a date equal to start or end counts as included.
        return ! date.before( start ) && ! date.after( end );
    }

    @Override
    public SortedSet<TimePeriod> createTimePeriods( final Comparator<E> comparator ) {
        return DateListImpl.createTimePeriodsImpl( comparator, this );
    }

    @Override
    public Comparator<? super Date> comparator() {
        return data.comparator();
    }

    @Override
    public SortedMap<Date, E> subMap( final Date fromKey, final Date toKey ) {
        // The TreeMap view is live, so writes through it change this list directly.
        return data.subMap( fromKey, toKey );
    }

    @Override
    public SortedMap<Date, E> headMap( final Date toKey ) {
        return data.headMap( toKey );
    }

    @Override
    public SortedMap<Date, E> tailMap( final Date fromKey ) {
        return data.tailMap( fromKey );
    }

    @Override
    public Date firstKey() {
        return data.firstKey();
    }

    @Override
    public Date lastKey() {
        return data.lastKey();
    }

    @Override
    public Set<Date> keySet() {
        return data.keySet();
    }

    @Override
    public Collection<E> values() {
        return data.values();
    }

    @Override
    public Set<Entry<Date, E>> entrySet() {
        return data.entrySet();
    }

    @Override
    public void extend( final Date start, final Date end ) {
        this.start = DateUtils.getMin( this.start, start );
        // The end moves only when it is unset or the new end is later. For example, a current end
        // of Mar 1 with an argument of Feb 1 keeps Mar 1, while a null current end takes the
        // argument as is, even if that is null.
        this.end = ( this.end == null || ( end != null && end.after( this.end ) ) ) ? end : this.end;
    }
}
