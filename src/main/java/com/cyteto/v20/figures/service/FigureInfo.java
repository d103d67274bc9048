/*
 * Accumulates, for one named figure, how often it was calculated and the summed calculation time
 * in milliseconds, and renders those totals as one fixed-width report line.
 */
package com.cyteto.v20.figures.service;

import com.cyteto.v20.util.StringUtils;

public class FigureInfo {

  private String template;
  private String name;
  private int count = 0;
  private long duration = 0;

  public FigureInfo(
    String template,
    String name ) {

    this.template = template;
    this.name = name;

  }

  /**
   * Synchronized so that concurrent callers lose neither an increment nor a duration addition.
   */
  public synchronized void count( long duration ) {

    this.count++;
    this.duration += duration;

  }

  @Override
  public String toString() {

    StringBuilder result = new StringBuilder(
      StringUtils.expand( name, 80 ) );

    result
      .append( "   calculated " )
      .append( StringUtils.expand( Integer.toString( count ), 6 ) )
      .append( "   duration " )
      .append( StringUtils.expand( Integer.toString( (int)( duration / 1000 ) ), 6 ) )
      .append( " s" )
      .append( "   average" )
      .append( StringUtils.expand( Integer.toString( (int)( duration / count ) ), 6 ) )
      .append( " ms" );

    return result.toString();

  }

  public String getTemplate() {

    return template;

  }

  public String getName() {

    return name;

  }

  public int getCount() {

    return count;

  }

  /**
   * Converts the millisecond total to whole seconds by truncation, so 2500 ms reports as 2.
   */
  public long getDuration() {

    return duration/1000;

  }

  public long getAverageDuration() {

    return duration/count;

  }

}
