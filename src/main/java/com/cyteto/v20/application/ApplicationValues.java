/*
 * Builds, once at construction, a table of named Values from the application's local time. It
 * holds today, now, and the start and end of the previous, current and next week, month, quarter
 * and year. It also holds a fixed chart range, the admin user and group when an access
 * configuration exists, and any values from the query default input creator. The values do not
 * advance as time passes; only put or the returned map changes them. get resolves a dotted name by
 * loading the document linked under its first part and asking it for the rest, and falls back to a
 * plain lookup.
 */
package com.cyteto.v20.application;

import com.cyteto.v20.access.AccessManagerConfig;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.application.components.InstantiatingComponent;
import com.cyteto.v20.common.Month;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.time.PureDate;

import java.util.HashMap;
import java.util.Map;

public class ApplicationValues implements ApplicationComponent, InstantiatingComponent {
  private Application application;
  /**
   * Keys are matched exactly; a later put under the same key replaces the earlier value. The
   * no-args constructor leaves this empty and application null, so a dotted lookup then fails and
   * falls back to the plain lookup.
   */
  private Map<String, Value> values = new HashMap<>();

  /**
   *  No-args ctor.
   */
  public ApplicationValues() {
  }

  /**
   * @param application -
   */
  public ApplicationValues( Application application ) {
    this.application = application;


    // today is used twice: as the "today" entry and, through its year, to compute ChartEnd below.
    PureDate today = new PureDate( application.getLocalTime().today() );


    values.put("today", new Value(today));
    values.put("now", new Value(application.getLocalTime().now()));


    DateTime dt = application.getLocalTime().today();


    // The offset picks the period relative to dt: -1 is the previous one, 0 the current one, +1
    // the next one. Every period bound is built with the same second Value argument.
    values.put("lastMonthStart", new Value( DateUtils.getFirstOfMonth( dt, -1 ), (byte) 4 ));
    values.put("lastMonthEnd", new Value( DateUtils.getLastOfMonth( dt, -1 ), (byte) 4 ));

    values.put("lastQuarterStart", new Value( DateUtils.getFirstOfQuarter( dt, -1 ), (byte) 4 ));
    values.put("lastQuarterEnd", new Value( DateUtils.getLastOfQuarter( dt, -1 ), (byte) 4 ));

    values.put("lastYearStart", new Value( DateUtils.getFirstOfYear( dt, -1 ), (byte) 4 ));
    values.put("lastYearEnd", new Value( DateUtils.getLastOfYear( dt, -1 ), (byte) 4 ));

    values.put("thisMonthStart", new Value( DateUtils.getFirstOfMonth( dt, 0 ), (byte) 4 ));
    values.put("thisMonthEnd", new Value( DateUtils.getLastOfMonth( dt, 0 ), (byte) 4 ));

    values.put("thisQuarterStart", new Value( DateUtils.getFirstOfQuarter( dt, 0 ), (byte) 4 ));
    values.put("thisQuarterEnd", new Value( DateUtils.getLastOfQuarter( dt, 0 ), (byte) 4 ));

    values.put("thisYearStart", new Value( DateUtils.getFirstOfYear( dt, 0 ), (byte) 4 ));
    values.put("thisYearEnd", new Value( DateUtils.getLastOfYear( dt, 0 ), (byte) 4 ));

    values.put("nextMonthStart", new Value( DateUtils.getFirstOfMonth( dt, 1 ), (byte) 4 ));
    values.put("nextMonthEnd", new Value( DateUtils.getLastOfMonth( dt, 1 ), (byte) 4 ));

    values.put("nextQuarterStart", new Value( DateUtils.getFirstOfQuarter( dt, 1 ), (byte) 4 ));
    values.put("nextQuarterEnd", new Value( DateUtils.getLastOfQuarter( dt, 1 ), (byte) 4 ));

    values.put("nextYearStart", new Value( DateUtils.getFirstOfYear( dt, 1 ), (byte) 4 ));
    values.put("nextYearEnd", new Value( DateUtils.getLastOfYear( dt, 1 ), (byte) 4 ));

    values.put("lastWeekStart", new Value( DateUtils.getFirstOfWeek( dt, -1 ), (byte) 4 ));
    values.put("lastWeekEnd", new Value( DateUtils.getLastOfWeek( dt, -1 ), (byte) 4 ));

    values.put("thisWeekStart", new Value( DateUtils.getFirstOfWeek( dt, 0 ), (byte) 4 ));
    values.put("thisWeekEnd", new Value( DateUtils.getLastOfWeek( dt, 0 ), (byte) 4 ));

    values.put("nextWeekStart", new Value( DateUtils.getFirstOfWeek( dt, +1 ), (byte) 4 ));
    values.put("nextWeekEnd", new Value( DateUtils.getLastOfWeek( dt, +1 ), (byte) 4 ));

    values.put("ChartStart", new Value( new PureDate( 1970, Month.January, (byte)1 ) ));
    // ChartEnd is 31 December fifty years after today's year, so a year Y gives 31 December of
    // Y+50; ChartStart is fixed at 1 January 1970.
    PureDate endOfTime = new PureDate( today.getYear() + 50, Month.December, (byte)31 );
    values.put("ChartEnd", new Value( endOfTime ));


    AccessManagerConfig amc = AccessManagerConfig.getInstance( application );
    // With no access manager config, adminuser and admingroup are never added and get returns null
    // for them.
    if ( amc!= null ) {
      values.put( "adminuser", new Value( amc.getAdminUser() ) );
      values.put( "admingroup", new Value( amc.getAdminGroup() ) );
    }


    QueryDefaultInputCreator qdic = application.getQueryDefaultInputCreator();
    if ( qdic != null ) {
      // Added last, so any key the creator returns overrides a built-in entry of the same name.
      values.putAll( qdic.getApplicationValues() );
    }
  }


  /**
   * @return the map of registered values
   */
  public Map<String, Value> getValues() {
    // Returns the live map, not a copy, so changes made through it are seen by get.
    return values;
  }


  /**
   * @param name -
   * @param value -
   */
  public void put( String name, Value value ) {
    values.put( name, value );
  }


  /**
   * @param name -
   * @return the requested value, or null if it is not registered in this context.
   */
  public Value get( String name ) {
    // Example: "a.b.c" splits at the first dot into "a" and "b.c", and "b.c" is passed whole to
    // getLinked on the document linked under "a".
    Value result = null;
    int index = name.indexOf( "." );
    if ( index != -1 ) {
      String in1 = name.substring( 0, index );
      String in2 = name.substring( index + 1 );
      // Any failure here is swallowed: a missing first part, a value that is not a document link,
      // or a failed load. result then stays null.
      try {
        Value in1Value = values.get( in1 );
        Document in1Document = application.load( in1Value.documentLinkValue() );
        result = in1Document.getLinked( in2, false );
      }
      catch ( Exception e ) {
      }
    }
    // The whole name is tried as a plain key when dotted resolution fails or yields null, so keys
    // that themselves contain a dot can still be found.
    if ( result == null ) {
      result = values.get( name );
    }
    return result;
  }
}
