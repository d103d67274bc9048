package com.cyteto.v20.util.range;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A number of ranges where none overlaps.
 * 
 */
public class SimpleRanges<E extends Comparable<E>>
  implements Ranges<E> {


  // Values

  private List<Range<E>> ranges = new ArrayList<Range<E>>();

  
  // Methods
  
  public void add( Range<E> range ) {
    // Ranges overlapping the new one are folded into it, and the others are kept. The TreeSet
    // re-sorts everything by low end. Adjacent ranges such as [1 - 5> and [5 - 9] do not overlap,
    // so they stay separate.
    SortedSet<Range<E>> newRanges = new TreeSet<Range<E>>();
    
    Iterator<Range<E>> i = ranges.iterator();
    while ( i.hasNext() ) {
      Range<E> r = i.next();
      if ( r.overlap( range ) ) {
        // The merged range grows, and later ranges are compared against the grown range.
        range = range.unite( r );
      } else {
        newRanges.add( r );
      }
    }
    newRanges.add( range );
    ranges.clear();
    ranges.addAll( newRanges );
  }


  public void remove( int index ) {
    ranges.remove( index );
  }


  public void addAll( Ranges<E> ranges ) {
    Iterator<Range<E>> i = ranges.iterator();
    while ( i.hasNext() ) {
      add( i.next() );
    }
  }


  public int size() {
    return ranges.size();
  }


  public Range<E> get( int index ) {
    return ranges.get( index );
  }


  public Iterator<Range<E>> iterator() {
    return ranges.iterator();
  }


  public String toString() {
    return ranges.toString();
  }


  public Ranges<E> invert() {
    return invert( getLow(), getHigh() );
  }


  public Ranges<E> invert( RangeEnd<E> low, RangeEnd<E> high ) {
    Ranges<E> result = new SimpleRanges<E>();
    
    // An empty set inverts to an empty result, not to the full low–high span.
    if ( size() > 0 ) {
      result.add( new SimpleRange<E>( low, high ) );
      // Example: [1 - 3] and [5 - 9] inverted within their own bounds give <3 - 5>.
      for ( int i = 0; i < size(); i++ ) {
        result.free( get( i ) );
      }
    }
    
    return result;
  }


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
  public void free( Range<E> freeRange ) {
    
    if ( freeRange == null ) return;
    
    boolean restart = true;
    while ( restart ) {
      restart = false;
      
      for ( int i = 0; i < size(); i++ ) {
        Range<E> range = get( i );
        
        if ( range.overlap( freeRange ) ) {
          Ranges<E> pieces = range.cutOut( freeRange );
          // Removing and adding re-sorts the list and shifts indices, so the scan restarts from
          // the beginning.
          remove( i );
          for ( int j = 0; j < pieces.size(); j++ ) {
            add( pieces.get( j ) );
          }
          restart = true;
          break;
          
        } else if ( freeRange.isEmpty() ) {
          if ( range.isEmpty() ) {
            if ( freeRange.getLowValue().compareTo( range.getLowValue() ) == 0 ) {
              remove( i );
              restart = true;
              break;
            }
          }
        }
      } // for
    } // while

  }
  
  
  public RangeEnd<E> getLow() {
    if ( size() > 0 ) {
      return get( 0 ).getLow();
    } else {
      return null;
    }
  }


  public RangeEnd<E> getHigh() {
    if ( size() > 0 ) {
      // The last range holds the highest end, because stored ranges are sorted and never overlap.
      return get( size() - 1 ).getHigh();
    } else {
      return null;
    }
  }


  public E getLowValue() {
    if ( size() > 0 ) {
      return get( 0 ).getLowValue();
    } else {
      return null;
    }
  }


  public E getHighValue() {
    if ( size() > 0 ) {
      return get( size() - 1 ).getHighValue();
    } else {
      return null;
    }
  }


}
