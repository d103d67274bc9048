/*
 * Accumulates call counts and wall-clock timings for one named operation. begin increments the
 * count and stamps a start time. end acts only if a begin is pending, and folds the elapsed
 * milliseconds into total, average, min and max. count adds calls without timing, and min staying
 * -1 marks a profile with no completed timed run.
 */
package com.cyteto.v20.profiler;

import com.cyteto.v20.util.time.DurationUtils;

import java.time.temporal.ChronoUnit;

/**
 * A single profile in a TransactionProfiler.
 */
public class TransactionProfile implements Comparable<TransactionProfile> {


  public String name;
  public int count = 0;
  public long duration = 0;
  public long average = 0;
  private long start = 0;

  private long min = -1;
  private long max = -1;

  private boolean running;
  protected boolean instantLog;


  public TransactionProfile( String name ) {

    this.name = name;
  }


  public TransactionProfile( String name, boolean instantLog ) {

    this.name = name;
    this.instantLog = instantLog;
  }


  public void count() {

    count++;
  }


  /**
   * A second begin before end overwrites the start time, so only the latest begin is measured.
   */
  public void begin() {

    count++;

    start = System.currentTimeMillis();
    running = true;
  }


  public void end() {

    if( running ) {

      long time = System.currentTimeMillis() - start;

      if( min == -1 || time < min ) {
        min = time;
      }

      if( time > max ) {
        max = time;
      }

      duration += time;

      // count includes calls made through count() and begins not yet ended, so it can exceed the
      // number of timed runs.
      average = duration / count;

      start = 0;
      running = false;
    }
  }


  @Override
  public String toString() {

    StringBuilder result = new StringBuilder( name );
    result.append( ": " );

    if( min > -1 ) {

      result.append( DurationUtils.format( duration, ChronoUnit.MILLIS ) );
      if( count > 1 ) {
        result
            .append( " (count: " ).append( count )
            .append( " / avg: " ).append( DurationUtils.format( average, ChronoUnit.MILLIS ) )
            .append( " / min: " ).append( DurationUtils.format( min, ChronoUnit.MILLIS ) )
            .append( " / max: " ).append( DurationUtils.format( max, ChronoUnit.MILLIS ) )
            .append( ")" );
      }
    } else {
      result.append( count );
    }

    return result.toString();
  }


  @Override
  public int compareTo( TransactionProfile other ) {

    // Untimed profiles sort first; timed ones sort by descending total duration, e.g. 300 ms
    // before 120 ms.
    if( this.min == -1 ) {
      if( other.min == -1 ) {
        return 0;
      } else {
        return -1;
      }
    } else {
      if( other.min == -1 ) {
        return 1;
      } else {
        return (int) ( other.duration - this.duration );
      }
    }
  }

}
