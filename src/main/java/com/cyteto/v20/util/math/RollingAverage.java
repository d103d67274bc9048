package com.cyteto.v20.util.math;

/**
 * Arithmetic average over the last n steps. The current step counts as one of them; step()
 * closes it and starts a new one at 0, dropping the oldest.
 */
public class RollingAverage {

  private final int[] values;
  private int current = 0;


  public RollingAverage( int steps ) {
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


  public float getAverage() {
    long sum = 0;
    for ( int value : values ) {
      sum += value;
    }
    return (float) sum / values.length;
  }

}
