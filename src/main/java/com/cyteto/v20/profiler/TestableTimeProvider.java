/*
 * Returns whatever millisecond value was last stored, so tests can set or advance the clock by
 * hand instead of reading the system time.
 */
package com.cyteto.v20.profiler;

import com.cyteto.v20.util.DateTimeBase;

/**
 * TimeProvider that gets time from a public class member.
 *
 */
public class TestableTimeProvider implements MilliTimeProvider {

  public long millis = 0;


  public TestableTimeProvider() {

  }


  public TestableTimeProvider( long millis ) {

    this.millis = millis;
  }


  public TestableTimeProvider( DateTimeBase time ) {

    this.millis = time.getTimeImpl().getTime();
  }


  @Override
  public long time() {

    return millis;
  }


  /**
   * Moves the clock relative to its current value; a negative argument moves it back.
   */
  public void addMillis( long millis ) {

    setMillis( time() + millis );
  }


  public void setMillis( long millis ) {

    this.millis = millis;
  }


  @Override
  public String toString() {

    return millis + " ms";
  }

}
