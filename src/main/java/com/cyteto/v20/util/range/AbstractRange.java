package com.cyteto.v20.util.range;

import com.cyteto.v20.J;
import com.cyteto.v20.util.ComparableUtils;
import com.cyteto.v20.util.ObjectUtils;

/**
 * An abstract range of generic type E. Range ends are implemented by
 * RangeEnd<E> objects. They can represent open or closed ends,
 * and they can extend to plus/minus infinity.
 * 
 */
public abstract class AbstractRange<E extends Comparable<E>> implements Range<E> {


  // Values

  private Integer hashCode;
  /**
   * A null end means the range is open (unbounded) on that side. The same holds for low.
   */
  protected RangeEnd<E> high;
  protected RangeEnd<E> low;


  // Construction

  public AbstractRange( RangeEnd<E> low, RangeEnd<E> high ) {
    this.low = low;
    this.high = high;
    
    // Make sure each end knows on which side of the range it is
    
    if ( this.low != null && ! this.low.isLowEnd() ) {
      // The side flag matters for ordering. With equal values, an exclusive low end sorts after
      // the value and an exclusive high end sorts before it. A wrongly flagged end would therefore
      // land on the wrong side. cutOut relies on this to turn a flipped high end into a low end.
      this.low = this.low.lowEnd( true );
    }
    if ( this.high != null && this.high.isLowEnd() ) {
      this.high = this.high.lowEnd( false );
    }
    
    // If both ends are NOT null, low must not be greater than high.
    
    if ( ! ObjectUtils.isNull( low ) && ! ObjectUtils.isNull( high ) ) {
      if ( ComparableUtils.compare( low, high ) > 0 )
        throw new RuntimeException( "Low end of range greater than high end: " + low + " > " + high );
    }
  }


  // Methods

  public boolean equals( Object range ) {
    if ( ! ( range instanceof Range ) ) return false;
    return equals( (Range)range );
  }
  
  
  /**
   * Returns true if and only if this range is equal to the given range.
   * Equality means: The given range has the same boundaries.
   */
  public boolean equals( Range<E> range ) {
    return ComparableUtils.compare( getLow(), range.getLow() ) == 0 &&
        ComparableUtils.compare( getHigh(), range.getHigh() ) == 0;
  }
  
  
  /**
   * We implement a hash code based on string representation.
   */
  public int hashCode() {
    // The hash is built once from toString and then cached. It only stays consistent while low and
    // high are not reassigned or mutated.
    if ( hashCode == null )
      hashCode = toString().hashCode();
    return hashCode;
  }
  
  
  /**
   * Returns the high end of the range. May return
   * null if the end is infinite.
   */
  public RangeEnd<E> getHigh() {
    return high;
  }


  /**
   * Returns the low end of the range. May return
   * null if the end is infinite.
   */
  public RangeEnd<E> getLow() {
    return low;
  }


  /**
   * Returns true if and only if the given range end
   * is inside the range. That is, if the end is greater than or
   * equal to the low end, and less than or equal to the high end.
   */    
  public boolean isInside( RangeEnd<E> end ) {
    // An open end sets no bound on that side. Example: for [3 - 5>, the end 5] is outside, because
    // 5] compares greater than 5>.
    if ( ! ObjectUtils.isNull( low ) ) {
      if ( ComparableUtils.compare( end, low ) < 0 ) return false;
    }
    if ( ! ObjectUtils.isNull( high ) ) {
      if ( ComparableUtils.compare( end, high ) > 0 ) return false;
    }
    return true;
  }
  
  
  /**
   * Returns true if (and only if) this range overlaps with the given range.
   */
  public boolean overlap( Range<E> range ) {
    // A range unbounded on both sides overlaps every range.
    if ( isLowOpen() && isHighOpen() ) return true;
    if ( range.isLowOpen() && range.isHighOpen() ) return true;
    
    // When both ranges have an open end, one of the two branches always returns. The check below
    // is reached only when at least one range is fully bounded.
    if ( isOpen() && range.isOpen() ) {
      
      if ( isLowOpen() ) {
        if ( range.isLowOpen() )
          return true;
        else
          return high.compareTo( range.getLow() ) >= 0;
      } else if ( isHighOpen() ) {
        if ( range.isHighOpen() )
          return true;
        else
          return low.compareTo( range.getHigh() ) <= 0;
      }
      
    }
    
    // These four checks cover partial overlap as well as either range containing the other.
    return 
        isInside( range.getLow() ) ||
        isInside( range.getHigh() ) ||
        range.isInside( getLow() ) ||
        range.isInside( getHigh() )
        ;
  }
  
  
  /**
   * Returns true if either the low or high end of this range is open.
   */
  public boolean isOpen() {
    return isLowOpen() || isHighOpen();
  }
  
  
  /**
   * Returns true if the low end of this range is open.
   */
  public boolean isLowOpen() {
    return J.isNull( low );
  }
  
  
  /**
   * Returns true if the high end of this range is open.
   */
  public boolean isHighOpen() {
    return J.isNull( high );
  }
  

  /**
   * Returns true if (and only if) this range overlaps with the given range.
   * Compared to overlap(range), this methods requires a non-empty intersection
   * of the ranges.
   */
  public boolean trueOverlap( Range<E> range ) {
    // SimpleRange.isEmpty compares values only. Ranges that share just one value, such as [1 - 5]
    // and [5 - 9], therefore overlap but do not truly overlap.
    if ( overlap( range ) ) {
      Range<E> intersection = intersection( range );
      if ( intersection != null ) {
        if ( ! intersection.isEmpty() ) {
          return true;
        }
      }
    }
    return false;
  }
  
  
  /**
   * Returns true if the two ranges are touching. Two ranges
   * touch if they overlap, or if they 'stick' together, like 'a - b' 
   * and 'b - c'.
   */
  public boolean touch( Range<E> range ) {
    return 
      touch( range.getLow() ) ||
      touch( range.getHigh() ) ||
      range.touch( getLow() ) ||
      range.touch( getHigh() );
  }
  
  
  /**
   * Returns true if this range touch the range end given.
   */
  public boolean touch( RangeEnd<E> value ) {
    if ( isInside( value ) ) return true;
    if ( value == null ) return false;
    // Ends with the same value touch when no value lies between them. Example: 5> touches [5.
    return
      value.touch( getLow() ) ||
      value.touch( getHigh() );
  }

  
  /**
   * Unites this range with the given range, yielding the smallest 
   * range that contains both ranges. If the given ranges are not
   * touching, null is returned.
   */
  public Range<E> unite( Range<E> r ) {
    if ( touch( r ) ) {
      // Touching ranges that extend to opposite infinities unite into a range open on both sides.
      if ( isLowOpen() && r.isHighOpen() ) {
        return create( null, null );
      }
      if ( isHighOpen() && r.isLowOpen() ) {
        return create( null, null );
      }
      
      RangeEnd<E> newLow = getLow();
      RangeEnd<E> newHigh = getHigh();
      
      // Each side keeps the wider end, and an open end of either range wins.
      if ( r.isLowOpen() ) {
        newLow = null;
      } else if ( newLow != null ) {
        if ( ComparableUtils.compare( r.getLow(), newLow ) < 0 ) {
          newLow = r.getLow();
        }
      }
      if ( r.isHighOpen() ) {
        newHigh = null;
      } else if ( newHigh != null ) {
        if ( ComparableUtils.compare( r.getHigh(), newHigh ) > 0 ) {
          newHigh = r.getHigh();
        }
      }
      return create( newLow, newHigh );
    }
    return null;
  }


  /**
   * Orders ranges by their low ends.
   */
  public int compareTo( Range<E> other ) {
    // Only the low ends are compared. Ranges with equal low ends compare as 0, and a TreeSet keeps
    // just one of them.
    return ComparableUtils.compare( getLow(), other.getLow() );
  }


  /**
   * Called by methods that need to create instances of the particular
   * Range class implementation.
   */
  protected abstract Range<E> create( RangeEnd<E> low, RangeEnd<E> high );


  /**
   * Returns a readable string representation of the range.
   */
  public String toString() {
    // toString also feeds hashCode, so changing this format changes hashes.
    String l = low == null ? "..." : low.toString();
    String h = high == null ? "..." : high.toString();
    return l + " - " + h;
  }
  

  /**
   * Cuts the given range out of this one. Subtracting the ranges, the result
   * may be several ranges. These remaining ranges are returned.
   */
  public Ranges<E> cutOut( Range<E> range ) {
    Ranges<E> ranges = new SimpleRanges<E>();
    
    /* First, find out if the given range overlaps this range.
     * If not, we return the original range.
     */
    if ( ! overlap( range ) ) {
      ranges.add( this );
      
    } else { // The ranges overlap
      
      /* Second, put the part above the given range.
       */
      if ( isInside( range.getHigh() ) && ComparableUtils.compare( range.getHigh(), getHigh() ) != 0 ) {
        // The cut range's high end becomes the new low end with inclusivity flipped, so the cut
        // value is excluded. The constructor then turns it into a low end. Example: cutting [4 -
        // 6] from [1 - 9] gives <6 - 9] and [1 - 4>.
        RangeEnd<E> newLow = range.getHigh();
        if ( newLow != null ) {
          newLow = newLow.inclusive( ! newLow.isInclusive() );
        }
        RangeEnd<E> newHigh = getHigh();
        ranges.add( create( newLow, newHigh ) );
      }
      
      /* Third, put the part below the given range.
       */
      if ( isInside( range.getLow() ) && ComparableUtils.compare( range.getLow(), getLow() ) != 0 ) {
        RangeEnd<E> newLow = getLow();
        RangeEnd<E> newHigh = range.getLow();
        if ( newHigh != null ) {
          newHigh = newHigh.inclusive( ! newHigh.isInclusive() );
        }
        ranges.add( create( newLow, newHigh ) );
      }
    }
    
    return ranges;
  }
  
  
  /**
   * Returns the value of the low end of the range, but 
   * not whether it is inclusive or not.
   */
  public E getLowValue() {
    if ( low != null ) return low.getValue();
    return null;
  }
  
  
  /**
   * Returns the value of the high end of the range, but 
   * not whether it is inclusive or not.
   */
  public E getHighValue() {
    if ( high != null ) return high.getValue();
    return null;
  }


  /**
   * Returns true if the given value is in the range. This is true
   * if the value is inside the range as either an inclusive or
   * an exclusive value.
   */
  public boolean isInside( E value ) {
    return
        isInside( new SimpleRangeEnd<E>( value, true, true ) ) || 
        isInside( new SimpleRangeEnd<E>( value, false, true ) );
  }
  
}
