package com.cyteto.v20.util.math;

/**
 * Maximum over the last n steps. The current step counts as one of them; step() closes it and
 * starts a new one at 0, dropping the oldest.
 */
public class RollingMax {

  private final int[] values;
  private int current = 0;


  public RollingMax( int steps ) {
    values = new int[ Math.max( 1, steps ) ];
  }


  public int getCurrent() {
    return values[ current ];
  }


  public void setCurrent( int value ) {
    values[ current ] = value;
  }


  public void step() {
    current = ( current + 1 ) % values.length;
    values[ current ] = 0;
  }


  public int getMax() {
    int max = values[ 0 ];
    for ( int value : values ) {
      if ( value > max ) {
        max = value;
      }
    }
    return max;
  }

}
