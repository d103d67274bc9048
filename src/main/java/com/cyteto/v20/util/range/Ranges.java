package com.cyteto.v20.util.range;

import java.util.Iterator;

/**
 * A number of non-overlapping ranges.
 * 
 */
public interface Ranges<E extends Comparable<E>>
  extends
  Iterable<Range<E>> {


  /**
   * Overlapping ranges are merged, so the stored ranges never overlap and stay ordered by their
   * low ends.
   */
  void add( Range<E> range );
  

  void remove( int index );


  int size();
  
  
  Range<E> get( int index );


  Iterator<Range<E>> iterator();
  

  void addAll( Ranges<E> ranges );
  
  
  /**
   * Inverts within the set's own low and high ends. Gaps between the ranges become the result.
   */
  Ranges<E> invert();
  
  
  /**
   * Inverts the ranges, using the given low and high values rather
   * than the boundaries of the existing ranges.
   */
  Ranges<E> invert( RangeEnd<E> low, RangeEnd<E> high );
  
  
  /**
   * Can free a range. Sure, it is easy to free a range in the simple case:
   * In sets of ranges, when both former ranges (before <code>ranges.free( r )</code>) 
   * are separate from each other.
   * 
   * We must pay special attention when one of the former 
   * ranges touches <code>r</code> and the other does not.
   * 
   * We must pay special attention when both ranges touch
   * each other, but do not touch <code>r</code>.
   * 
   * We must pay special attention when one or both ranges
   * are single component (exclusive) ranges.
   */
  void free( Range<E> r );


  /**
   * The low end of the first range. Null when the set is empty or that end is open.
   */
  RangeEnd<E> getLow();


  RangeEnd<E> getHigh();


  E getLowValue();


  E getHighValue();
  
  
}
