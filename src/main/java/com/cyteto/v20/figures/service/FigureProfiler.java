/*
 * Collects per-figure timing statistics and formats them as a text report grouped by template.
 * count() finds or creates a FigureInfo under the profiler's lock and adds one timed calculation
 * to it. getFigureInfo() copies the entries into a TreeMap keyed by template, total seconds, count
 * and name, then writes them in that order, starting a separator block with a template header
 * whenever the template changes.
 */
package com.cyteto.v20.figures.service;

import com.cyteto.v20.util.SimpleCompoundComparable;
import com.cyteto.v20.util.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class FigureProfiler {

  /**
   * Keyed by figure name alone, so equal names reported under different templates share one entry,
   * which keeps the template of the first call.
   */
  private Map<String,FigureInfo> figures = new HashMap();

  public FigureProfiler() {
  }

  public synchronized void count( String template, String name, long duration ) {

    FigureInfo figure = figures.get( name );
    if ( figure == null ) {
      figure = new FigureInfo( template, name );
      figures.put( name, figure );
    }
    figure.count( duration );

  }

  public String getFigureInfo() {

    SortedMap<SimpleCompoundComparable, FigureInfo> sorted =
      new TreeMap<SimpleCompoundComparable, FigureInfo>();

    for ( FigureInfo figure : figures.values() ) {
      sorted.put(
        new SimpleCompoundComparable(
          figure.getTemplate(),
          figure.getDuration(),
          figure.getCount(),
          figure.getName() ),
          figure );
    }

    StringBuilder figureInfo = new StringBuilder();
    String template = null;

    for ( FigureInfo figure : sorted.values() ) {

      // template starts as null, so the first entry always gets a header; after that a header is
      // written only when an entry's template differs from the previous one.
      if ( ( template == null ) || ( !template.equals( figure.getTemplate() ) ) ) {
        template = figure.getTemplate();
        figureInfo.append("\n------------------------------------------------------------------------------------------------------------------------------------------------------");
        figureInfo.append ( '\n' ).append( StringUtils.expand( template, 21 ) );
      }

      figureInfo.append ( '\n' ).append( figure.toString() );

    }

    return figureInfo.toString();

  }

}
