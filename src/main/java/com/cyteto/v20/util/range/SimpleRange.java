package com.cyteto.v20.util.range;

import com.cyteto.v20.util.ComparableUtils;

/**
 * A simple range of generic type E. Range ends are implemented by
 * RangeEnd<E> objects. They can represent open or closed ends,
 * and they can extend to plus/minus infinity.
 * 
 */
public class SimpleRange<E extends Comparable<E>> 
  extends AbstractRange<E> {


  // Construction
  
  public SimpleRange( RangeEnd<E> low, RangeEnd<E> high ) {
    super( low, high );
  }
  
  /**
   * A null value gives an open end on that side.
   */
  public SimpleRange( E low, boolean lowInclusive, E high, boolean highInclusive ) {
    super( 
        low == null ? null : new SimpleRangeEnd<E>( low, true, lowInclusive ), 
        high == null ? null : new SimpleRangeEnd<E>( high, false, highInclusive ) );
  }
  
  
  // Methods
  
  protected Range<E> create( RangeEnd<E> low, RangeEnd<E> high ) {
    return new SimpleRange<E>( low, high );
  }


  /**
   * Inclusivity is ignored. Both [5 - 5] and <5 - 5> count as empty.
   */
  public boolean isEmpty() {
    return ComparableUtils.compare( getLowValue(), getHighValue() ) == 0;
  }


  public Range<E> intersection( Range<E> range ) {
    if ( overlap( range ) ) {
      // The larger low end and the smaller high end are taken by RangeEnd order. Example: [1 - 6]
      // intersected with <4 - 9] gives <4 - 6].
      RangeEnd<E> newLow = ComparableUtils.getMax( getLow(), range.getLow() );
      RangeEnd<E> newHigh = ComparableUtils.getMin( getHigh(), range.getHigh() );
      return new SimpleRange<E>( newLow, newHigh );
    }
    return null;
  }

}
