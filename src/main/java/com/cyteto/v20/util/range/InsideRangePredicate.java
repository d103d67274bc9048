package com.cyteto.v20.util.range;

import org.apache.commons.collections.Predicate;

/**
 * A predicate that returns TRUE if the given element is within the specified range.
 * That is, if the element is either inclusive or exclusive within the range.
 */
public class InsideRangePredicate<E extends Comparable<E>> implements Predicate {

  
  private Range<E> range;
  /**
   * These probes are overwritten on every call, so one predicate instance must not be evaluated
   * from several threads at once.
   */
  SimpleRangeEnd<E> flyLow = new SimpleRangeEnd<E>( null, true, true );
  SimpleRangeEnd<E> flyHigh = new SimpleRangeEnd<E>( null, false, true );


  /**
   * Creates a predicate for the given range.
   */
  public InsideRangePredicate( Range<E> range ) {
    this.range = range;
  }

  
  @SuppressWarnings( "unchecked" )
  public boolean evaluate( Object object ) {
    // The cast is unchecked apart from the Comparable erasure. An object of another Comparable
    // type fails only later, during comparison.
    return evaluate( (E)object );
  }
  
  
  public boolean evaluate( E object ) {
    
    // We avoid instantiating new range ends, therefore we use our fly
    // RangeEnd objects.
    
    flyLow.setValue( object );
    flyHigh.setValue( object );
    
    return
        range.isInside( flyLow ) || range.isInside( flyHigh );
  }

}
