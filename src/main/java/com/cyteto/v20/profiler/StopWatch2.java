/*
 * Measures elapsed nanoseconds from a start point and between successive checkpoints. Time comes
 * from the supplied TimeProvider, or from System.nanoTime when none is given. Construction and
 * start set both the total and interval origins. Each cycle call then builds a Stats snapshot and
 * moves the interval origin (time and action count) forward, so consecutive cycles cover adjacent
 * intervals. Stats is an inner class, so its toString uses the watch's shared number formats to
 * render durations and speeds in a chosen unit.
 */
package com.cyteto.v20.profiler;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;

/**
 * A simple stopwatch to profile code performance.
 * <p>
 * Example:</br>
 *
 * <pre>
 * StopWatch2 stopwatch = new StopWatch2( "test" );
 *
 * ... some code to measure ...
 * StopWatch2.Stats a = stopwatch.cycle( 1 );
 *
 * ... some code to measure ...
 * StopWatch2.Stats b = stopwatch.cycle( 1 );
 *
 * ... some code to measure ...
 * StopWatch2.Stats total = stopwatch.stop( 1 );
 *
 * System.out.println( a.toString( TimeUnit.NANOS ) );
 * System.out.println( b.toString( TimeUnit.NANOS ) );
 * System.out.println( total.toString( TimeUnit.SECONDS ) );
 * </pre>
 */
public class StopWatch2 {

  private final String name;

  private final TimeProvider timeProvider;

  private long totalStartTime;
  private long intervalStartTime;


  /**
   * Cumulative action count passed to the previous cycle; subtracting it from the next count gives
   * the interval only the actions added since then.
   */
  private long intarvalActionCountStart = 0;


  /**
   * Fixed separators make output use '.' and ',' whatever the default locale is.
   */
  static final DecimalFormatSymbols formatingSymbols;


  static {
    formatingSymbols = new DecimalFormatSymbols();
    formatingSymbols.setDecimalSeparator( '.' );
    formatingSymbols.setGroupingSeparator( ',' );
  }


  private final NumberFormat durationFormat = new DecimalFormat( "#,##0.0", formatingSymbols );

  private final NumberFormat speedFormat = new DecimalFormat( "#,##0", formatingSymbols );

  /**
   * Used for speeds below one per unit; it keeps up to nine decimals so small rates do not round
   * to 0.
   */
  private final NumberFormat speedFormatSmall = new DecimalFormat( "#,##0.#########", formatingSymbols );


  public enum TimeUnit {

    SECONDS( 1000000000, "s" ),
    MILLIS( 1000000, "ms" ),
    NANOS( 1, "ns" );


    /**
     * Divisor that converts nanoseconds to this unit, e.g. 1,500,000 ns / 1,000,000 = 1.5 ms.
     */
    final long nanosPerUnit;
    final String symbol;

    TimeUnit( long nanosPerUnit, String symbol ) {

      this.nanosPerUnit = nanosPerUnit;
      this.symbol = symbol;
    }

  }


  public interface TimeProvider {

    long nanoTime();

  }


  public StopWatch2( String name ) {

    this( name, null );
  }


  /**
   * A null timeProvider makes every reading fall back to System.nanoTime.
   */
  public StopWatch2( String name, TimeProvider timeProvider ) {

    this.name = name;
    this.timeProvider = timeProvider;

    startImpl();
  }


  public void start() {

    startImpl();
  }


  private void startImpl() {

    totalStartTime = timeProvider == null ? System.nanoTime() : timeProvider.nanoTime();
    intervalStartTime = totalStartTime;
  }


  public class Stats {


    public String name;

    public long totalTime;
    public long totalActionCount;

    public long intervalTime;
    public long intervalActionCount;


    public double totalSpeed;
    public double intervalSpeed;


    @Override
    public String toString() {

      return toString( TimeUnit.SECONDS );
    }


    public String toString( TimeUnit timeUnit ) {

      StringBuilder text = new StringBuilder( this.name ).append( ": " );

      if( totalActionCount > 0 ) {

        text.append( totalActionCount ).append( " ops in " );
      }
      text.append( durationFormat.format( (double) totalTime / timeUnit.nanosPerUnit ) ).append( " " ).append( timeUnit.symbol );

      if( intervalTime > 0 ) {

        text.append( ", cycle " );

        if( intervalActionCount > 0 ) {

          text.append( intervalActionCount ).append( " ops in " );
        }
        text.append( durationFormat.format( (double) intervalTime / timeUnit.nanosPerUnit ) ).append( " " ).append( timeUnit.symbol );

        if( intervalActionCount > 0 ) {

          // Speeds are stored in ops per nanosecond, so multiplying by nanosPerUnit converts them:
          // 5e-5 op/ns times 1,000,000 gives 50 op/ms.
          text.append( ", cycle " ).append( formatSpeed( intervalSpeed * timeUnit.nanosPerUnit ) ).append( " op/" ).append( timeUnit.symbol );
        }

      }

      if( totalActionCount > 0 ) {

        text.append( ", total " ).append( formatSpeed( totalSpeed * timeUnit.nanosPerUnit ) ).append( " op/" ).append( timeUnit.symbol );
      }

      return text.toString();
    }


    private String formatSpeed( double speed ) {

      if( speed < 1 ) {

        return speedFormatSmall.format( speed );

      } else {

        return speedFormat.format( speed );
      }

    }

  }


  public Stats cycle() {

    return cycle( 0 );
  }


  /**
   * actionCount is a running total since start, not the count for this interval. Example:
   * cycle(100) then cycle(250) gives the second Stats 250 total ops and 150 interval ops.
   */
  public Stats cycle( long actionCount ) {

    final long time = timeProvider == null ? System.nanoTime() : timeProvider.nanoTime();

    Stats stats = new Stats();
    stats.name = this.name;

    stats.totalTime = time - totalStartTime;
    stats.totalActionCount = actionCount;

    stats.intervalTime = time - intervalStartTime;
    stats.intervalActionCount = actionCount - intarvalActionCountStart;

    // When no time has elapsed, the speed falls back to the raw count to avoid dividing by zero.
    stats.totalSpeed = stats.totalTime == 0 ? stats.totalActionCount : (double) stats.totalActionCount / stats.totalTime;
    stats.intervalSpeed = stats.intervalTime == 0 ? stats.intervalActionCount : (double) stats.intervalActionCount / stats.intervalTime;

    // Advancing both origins here is what makes the next cycle measure only the following
    // interval.
    intervalStartTime = time;
    intarvalActionCountStart = actionCount;

    return stats;
  }


  public Stats stop() {

    return stop( 0 );
  }


  /**
   * Behaves exactly like cycle: the watch keeps running, and later cycles measure their interval
   * from this point.
   */
  public Stats stop( long actionCount ) {

    return cycle( actionCount );
  }


}
