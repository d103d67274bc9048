package com.cyteto.v20.util.range;

/**
 * Interface for ranges.
 * 
 */
public interface Range<E extends Comparable<E>> 
  extends Comparable<Range<E>> {

  
  /**
   * Gets the low end of the range. 
   */
  RangeEnd<E> getLow();
  
  
  /**
   * Gets the high end of the range. 
   */
  RangeEnd<E> getHigh();
  
  
  /**
   * Returns true if the given range end is inside the range.
   */
  boolean isInside( RangeEnd<E> end );
  
  
  /**
   * Returns true if and only if the
   * given range end touches the range.
   * I.e. if it is inside the range or touches
   * one of the ends of this range.
   */
  boolean touch( RangeEnd<E> end );
  
  
  /**
   * Returns true if and only if the two ranges overlap.
   */
  boolean overlap( Range<E> r );
  
  
  /**
   * Returns true if and only if the two ranges overlap,
   * and their intersection is non-empty.
   */
  boolean trueOverlap( Range<E> r );
  
  
  /**
   * Returns true if and only if the two ranges touch.
   */
  boolean touch( Range<E> r );
  
  
  /**
   * Unites the two ranges if and only if they either touch or overlap.
   * If the ranges are not touching nor overlapping
   * null is returned.
   */
  Range<E> unite( Range<E> r );
  
  
  /**
   * Returns true if and only if this range
   * equals the given range.
   */
  boolean equals( Range<E> r );
  
  
  /**
   * Cuts off the range given from this range.
   * The result may be several ranges, objects of
   * this class.
   */
  Ranges<E> cutOut( Range<E> r );
  
  
  /**
   * Returns the value of the low end, without
   * its inclusive setting.
   */
  E getLowValue();
  
  
  /**
   * Returns the value of the high end, without
   * its inclusive setting.
   */
  E getHighValue();


  /**
   * Returns true if the range is empty.
   */
  boolean isEmpty();


  /**
   * Returns the intersection of two ranges, or null.
   */
  Range<E> intersection( Range<E> r );
  
  
  /**
   * Returns true if the given value is in the range, 
   * either as an inclusive or an exclusive value.
   */
  boolean isInside( E value );
  
  
  /**
   * Returns true if either the low or high end of this range is open.
   */
  boolean isOpen();
  
  
  /**
   * Returns true if the low end of this range is open.
   */
  boolean isLowOpen();
  
  
  /**
   * Returns true if the high end of this range is open.
   */
  boolean isHighOpen();


}
