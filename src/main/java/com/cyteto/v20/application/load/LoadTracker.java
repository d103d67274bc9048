/*
 * Counts hits into one-second buckets that feed both a rolling max and a rolling average. hit and
 * getLoad first advance the buckets through stepOver, so elapsed whole seconds are stepped past
 * before counting or reading. The load is the short-window average per second divided by the
 * highest per-second count in the long window. It stays 0 until the warm-up after the first hit
 * has passed.
 */
package com.cyteto.v20.application.load;

import com.cyteto.v20.util.math.RollingAverage;
import com.cyteto.v20.util.math.RollingMax;

/**
 * Tracks the average load over a period of time. Returns an arithmetic average using a rolling
 * one second max as unit.
 */
public class LoadTracker {


  private RollingMax rollingMax;
  private RollingAverage rollingAverage;
  
  /**
   * Start of the current one-second bucket; -1 until the first hit sets it.
   */
  private long currentSecondStart = -1;
  
  private int initializedAfterSeconds;
  
  private long firstHit = -1;
  
  private boolean isInitialized = false;

  
  
  public LoadTracker() {
    this( 100, 3, 100 );
  }
  
  
  public LoadTracker( int rollingMaxSeconds, int rollingAverageSeconds, int initializedAfterSeconds ) {
    this.rollingMax = new RollingMax( rollingMaxSeconds );
    this.rollingAverage = new RollingAverage( rollingAverageSeconds );
    this.initializedAfterSeconds = initializedAfterSeconds;
  }
  
  
  public void hit() {
    hit( System.currentTimeMillis() );
  }
  
  
  public void hit( long time ) {
    
    // The warm-up is measured from the first hit and checked only on later hits. With the default
    // of 100 seconds, initialization happens on the first hit at least 100 000 ms after the first
    // one.
    if ( firstHit == -1 ) {
      firstHit = time;
    } else {
      if ( !isInitialized ) {
        if ( time - firstHit >= initializedAfterSeconds * 1000 ) {
          isInitialized = true;
        }
      }
    }
    
    if ( currentSecondStart == -1 )
      currentSecondStart = time;

    stepOver( time );
    
    // Both windows count the same hit in their current bucket.
    rollingMax.setCurrent( 1 + rollingMax.getCurrent() );
    rollingAverage.setCurrent( 1 + rollingAverage.getCurrent() );
    
  }

  
  private void stepOver( long time ) {
    long timeSince = time - currentSecondStart;
    // One step per whole elapsed second. A gap of 2500 ms steps twice and moves the start by 2000,
    // so bucket boundaries stay aligned to the first hit.
    while( timeSince >= 1000 ) {
      rollingMax.step();
      rollingAverage.step();
      currentSecondStart += 1000;
      timeSince = time - currentSecondStart;
    }
  }
  
  
  public float getLoad() {
    return getLoad( System.currentTimeMillis() );
  }
  
  
  public float getLoad( long time ) {
    if ( isInitialized ) {
      // Before the first hit isInitialized is false, so stepOver never runs while
      // currentSecondStart is still -1.
      stepOver( time );
      int max = rollingMax.getMax(); 
      float average = rollingAverage.getAverage();
      // When the max is zero but the average is not, full load (1.0) is reported. Otherwise, for
      // example, an average of 4 hits per second against a max of 8 gives 0.5.
      if ( max == 0 ) {
        if ( average <= (float)1e-5 )
          return (float)0.0;
        else
          return (float)1.0;
      } else
        return average / max;
    } else
      return (float)0.0;
  }
  
  
  
}
