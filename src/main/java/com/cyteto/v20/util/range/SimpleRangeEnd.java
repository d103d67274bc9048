package com.cyteto.v20.util.range;

import com.cyteto.v20.util.ComparableUtils;
import com.cyteto.v20.util.ObjectUtils;

/**
 * One end of a range.
 * 
 */
public class SimpleRangeEnd<E extends Comparable<E>>
  implements
  RangeEnd<E> {


  // Values

  private E value;
  private boolean lowEnd;
  private boolean inclusive;


  // Construction
  
  public SimpleRangeEnd( E value, boolean lowEnd, boolean inclusive ) {
    this.value = value;
    this.lowEnd = lowEnd;
    this.inclusive = inclusive;
  }


  // Methods
  
  public E getValue() {
    return value;
  }


  /**
   * Returns a range end with the same value as this one, but with the given 
   * inclusive setting.
   */
  public RangeEnd<E> inclusive( boolean inclusive ) {
    return new SimpleRangeEnd<E>( value, lowEnd, inclusive );
  }
  
  
  public boolean isInclusive() {
    return inclusive;
  }


  public boolean isLowEnd() {
    return lowEnd;
  }


  /**
   * Returns a range end with the same value as this one, but with the given 
   * low end setting.
   */
  public RangeEnd<E> lowEnd( boolean lowEnd ) {
    return new SimpleRangeEnd<E>( value, lowEnd, inclusive );
  }
  
  
  /**
   * To decide the ordering of two range ends, we take this steps:
   * 
   * 1) Compare the values using compare. If non-zero
   * is result, the result of this is our result, too.
   * 
   * 2) If the compare result is zero, each end gets a weight:
   * 
   *    - Inclusive: 0
   *    - Exclusive low end: 1
   *    - Exclusive high end: -1
   *    
   * The sign of the difference of the weights is the result.
   */
  public int compareTo( RangeEnd<E> rangeEnd ) {
    // A null argument sorts below any end.
    if ( rangeEnd == null ) return 1;
    
    int result = ComparableUtils.compare( value, rangeEnd.getValue() );
    if ( result == 0 ) {
      
      int i1 = 0;
      // Weights for equal values are: inclusive 0, exclusive low 1, exclusive high -1. So 5> sorts
      // before [5, [5 and 5] compare equal, and <5 sorts after them.
      if ( ! inclusive ) i1 += lowEnd ? 1 : -1;
      int i2 = 0;
      if ( ! rangeEnd.isInclusive() ) i2 += rangeEnd.isLowEnd() ? 1 : -1;

      result = i1 - i2;
      if ( result < 0 ) result = -1;
      else if ( result > 0 ) result = 1;
    }
    return result;
  }


  public boolean touch( RangeEnd<E> rangeEnd ) {
    if ( rangeEnd == null ) return false;

    // Ends that compare equal always touch.
    if ( compareTo( rangeEnd ) == 0 ) return true;
    
    if ( ComparableUtils.compare( value, rangeEnd.getValue() ) == 0 ) {
      
      int i1 = 0;
      if ( ! inclusive ) i1 += lowEnd ? 1 : -1;
      int i2 = 0;
      if ( ! rangeEnd.isInclusive() ) i2 += rangeEnd.isLowEnd() ? 1 : -1;

      int result = i1 - i2;
      // A weight difference of at most 1 means no value lies between the ends. Example: 5> and [5
      // touch with a difference of 1. 5> and <5 differ by 2, because 5 itself belongs to neither.
      return Math.abs( result ) <= 1;
    }
    
    return false;
  }
  

  public String toString() {
    if ( lowEnd ) {
      // Prints [5 or <5 for low ends, and 5] or 5> for high ends.
      return ( inclusive ? "[" : "<" ) + value;
    } else {
      return value + ( inclusive ? "]" : ">" );
    }
  }


  @Override
  public boolean isNull() {
    return ObjectUtils.isNull( value );
  }


  /**
   * Changes this end in place. An end already held by a range also changes that range, whose hash
   * may already be cached.
   */
  public void setValue( E value ) {
    this.value = value;
  }

}
