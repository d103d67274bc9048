package com.cyteto.v20.util.range;

import com.cyteto.v20.util.lang.Nullable;

/**
 * Part of a range.
 * 
 */
public interface RangeEnd<E extends Comparable<E>> 
  extends Comparable<RangeEnd<E>>,
  Nullable {
  
  
  /**
   * Decides the weight of an exclusive end when values are equal in compareTo.
   */
  boolean isLowEnd();
  
  
  boolean isInclusive();
  
  
  /**
   * Returns if this range end touches the given range end.
   */
  boolean touch( RangeEnd<E> end );
  
  
  E getValue();
  
  
  /**
   * Returns a copy of this range end, except that the inclusive
   * setting of the new range end is the given one.
   */
  RangeEnd<E> inclusive( boolean inclusive );
  
  
  /**
   * Returns a copy on the given side. The AbstractRange constructor uses it to normalise ends.
   */
  RangeEnd<E> lowEnd( boolean lowEnd );
  
  
}
