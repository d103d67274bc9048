/*
 * Stores one value per date in a date-sorted map and tracks two pairs of bounds: first and last
 * are the earliest and latest dates ever passed to put, while start and end form a range that the
 * constructor and setters set directly and that put and addAll only widen. The static Impl methods
 * take the list as an argument and treat a null start or end as an open bound. createTimePeriods
 * walks the dates in ascending order and groups neighbouring dates with equal values into periods.
 */
package com.cyteto.v20.util;

import java.time.LocalDate;
import java.util.Collection;
import java.util.Comparator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Stores data for a range of dates.
 */
public class LocalDateList<E> {

   /**
    * A TreeMap keeps the keys ascending, so keySet and values iterate in date order, which
    * createTimePeriodsImpl needs to merge neighbouring dates.
    */
   private TreeMap<LocalDate, E> data = new TreeMap<LocalDate, E>();

   /**
    * Only put changes first and last, so unlike start and end they never move because of a setter.
    */
   private LocalDate first;

   private LocalDate last;

   /** Keep in mind that the range might be larger than data.size(). **/
   private LocalDate start;

   /** Keep in mind that the range might be larger than data.size(). **/
   private LocalDate end;

   public LocalDateList() {
   }

   public LocalDateList( LocalDate start, LocalDate end ) {
      setStart( start );
      setEnd( end );
   }

   /**
    * Both bound pairs are widened before storing; a duplicate date replaces the old value and the
    * old value is returned.
    */
   public E put( LocalDate date, E value ) {
      first = DateUtils.getMin( first, date );
      last = DateUtils.getMax( last, date );
      start = DateUtils.getMin( start, date );
      end = DateUtils.getMax( end, date );

      return data.put( date, value );
   }

   public E get( LocalDate date ) {
      return data.get( date );
   }

   public LocalDate getFirst() {
      return first;
   }

   public LocalDate getLast() {
      return last;
   }

   @Deprecated
   public LocalDateList<E> getAll( LocalDate start, LocalDate end ) {
      return getAllImpl( start, end, this );
   }

   @Deprecated
   public static <E> LocalDateList<E> getAllImpl( LocalDate start,
      LocalDate end, LocalDateList<E> dateList ) {

      LocalDateList<E> result = new LocalDateList<E>( start, end );
      // Both bounds are inclusive: with start 3 May and end 5 May, entries on 3, 4 and 5 May are
      // copied and 6 May is skipped.
      for ( LocalDate date : dateList.keySet() ) {
         if ( ( ( start == null ) || !date.isBefore( start ) )
            && ( ( end == null ) || !date.isAfter( end ) ) ) {

            result.put( date, dateList.get( date ) );
         }
      }

      return result;
   }

   public Set<LocalDate> keySet() {
      return data.keySet();
   }

   public double sum( LocalDate start, LocalDate end ) {
      return sumImpl( start, end, this );
   }

   public static <E> double sumImpl( LocalDate start, LocalDate end,
      LocalDateList<E> dateList ) {
      double result = 0.0;
      for ( LocalDate date : dateList.keySet() ) {
         if ( ( ( start == null ) || !date.isBefore( start ) )
            && ( ( end == null ) || !date.isAfter( end ) ) ) {

            // Each value in range must be a Number, otherwise the cast throws; a range with no
            // entries sums to 0.0.
            result += ( (Number) ( dateList.get( date ) ) ).doubleValue();
         }
      }

      return result;
   }

   public LocalDate getStart() {
      return start;
   }

   public void setStart( LocalDate start ) {
      this.start = start;
   }

   public LocalDate getEnd() {
      return end;
   }

   public void setEnd( LocalDate end ) {
      this.end = end;
   }

   public void addAll( LocalDateList<E> dateList ) {
      for ( LocalDate date : dateList.keySet() ) {
         put( date, dateList.get( date ) );
      }
      // The argument's start and end must be non-null here, because isBefore and isAfter are
      // called on them.
      if ( dateList.getStart().isBefore( start ) ) {
         start = dateList.getStart();
      }
      if ( dateList.getEnd().isAfter( end ) ) {
         end = dateList.getEnd();
      }

   }

   /** Does NOT indicate whether data is contained in the entire range. */
   public boolean includes( LocalDate start, LocalDate end ) {
      return includes( start ) && includes( end );
   }

   /** Does NOT indicate whether data is contained at this date. */
   public boolean includes( LocalDate date ) {
      // Checks only the declared range, so a date with no stored entry can still count as
      // included.
      if ( ( start == null ) || ( end == null ) ) {
         return false;
      }
      return ( !date.isBefore( start ) ) && ( !date.isAfter( end ) );
   }

   /**
    * Creates a group of TimePeriod objects which cover the LocalDateList and in which
    * sequential dates have compare() to 0.
    */
   public SortedSet<TimePeriod> createTimePeriods(
      Comparator<E> comparator )
   {
      return createTimePeriodsImpl( comparator, this );
   }

   /** Empty lists result in empty result set - NO time periods created. */
   public static <E> SortedSet<TimePeriod> createTimePeriodsImpl(
      Comparator<E> comparator, LocalDateList<E> dateList ) {
      SortedSet<TimePeriod> result = new TreeSet<>();

      TimePeriod currentPeriod = null;
      E lastValue = null;
      // Example: values A on 1 May, A on 2 May and A on 4 May give two periods, 1 to 2 May and 4
      // to 4 May, because 4 May fails the DateUtils.sameDayOrNext test against the period end of 2
      // May.
      for ( LocalDate date : dateList.keySet() ) {
         E value = dateList.get( date );

         if ( currentPeriod == null ) {
            currentPeriod =
               new TimePeriod( new DateTime( date ), new DateTime( date ) );
            result.add( currentPeriod );

         } else if ( DateUtils.sameDayOrNext(
            DateUtils.toLocalDate( currentPeriod.getEnd() ), date )

            && ( comparator.compare( lastValue, value ) == 0 ) ) {

            currentPeriod.setEnd( new DateTime( date ) );

         } else {
            currentPeriod =
               new TimePeriod( new DateTime( date ), new DateTime( date ) );
            result.add( currentPeriod );
         }

         // The comparison uses the value of the date just before, not the value that opened the
         // period.
         lastValue = value;
      }

      return result;
   }

   public int size() {
      return data.size();
   }

   public Collection<E> values() {
      return data.values();
   }

}
