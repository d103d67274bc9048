/*
 * A type-safe enumeration of named reporting periods. Each public static constant is built once
 * through the private constructor and takes an ordinal from a shared static counter, in
 * declaration order. VALS decides which constants count as valid, and forName, getAll and all read
 * only from it, while compareTo and readResolve use the ordinal. The public constructor is a
 * separate path: it publishes the names in VALS into a server collection called NamedPeriod, and
 * the object it creates has a null name.
 */
package com.cyteto.v20.common.constants;

import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.ProgrammingConstants;
import com.cyteto.v20.application.components.SimpleServerCollection;
import com.cyteto.v20.application.components.impl.ReloadableCollection;
import com.cyteto.v20.document.Value;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class NamedPeriod
  implements Comparable, Serializable, ProgrammingConstants
{

  /**
   * The key under which the public constructor registers the value list; getCollectionName returns
   * it as well.
   */
  public static final String COLLECTION_NAME = "NamedPeriod";

  /**
   * The period name, used by forName for exact, case-sensitive lookup and by toString; it is null
   * for the instance made by the public constructor.
   */
  private final String name;

  /**
   * Registers every name in VALS, in VALS order, as a Value in a new SimpleServerCollection keyed
   * by COLLECTION_NAME. Building this object also takes the next ordinal from the counter, after
   * those of all the constants, so its ordinal matches none of them.
   */
  public NamedPeriod( ServerCollectionManager serverCollectionManager )
  {
    // The field is final, so this constructor must assign it, and this instance has no period name
    // of its own.
    name = null;
    ReloadableCollection collection = new SimpleServerCollection( serverCollectionManager, COLLECTION_NAME );
    // getAll runs on this half-built object, which works because it reads only the static VALS,
    // already filled during class initialization.
    Iterator i = getAll().iterator();
    while ( i.hasNext() ) {
      NamedPeriod namedPeriod = (NamedPeriod) i.next();
      collection.add( Value.create( namedPeriod.getName() ) );
    }
  }

  public String getCollectionName()
  {
    return COLLECTION_NAME;
  }

  /**
   * Static initializers run in text order, so this counter is zero before the constants below take
   * ordinals 0, 1, 2 and so on in declaration order: THIS_YEAR is 0, LAST_YEAR 8, UNTIL_NOW 26.
   */
  private static int nextOrdinal = 0;
  /**
   * Assigned for every object, including those from the public constructor. Inserting or moving a
   * constant shifts the ordinals of every constant after it, which changes sort order and which
   * constant a previously serialized object resolves to.
   */
  private final int ordinal = nextOrdinal++;

  private NamedPeriod( String name )
  {
    this.name = name;
  }

  public String getName()
  {
    return name;
  }

  public String toString()
  {
    return getName();
  }

  /**
   * Orders by ordinal, which is declaration order rather than VALS order: THIS_YEAR against
   * LAST_YEAR gives 0 - 8 = -8. Passing anything other than a NamedPeriod throws
   * ClassCastException.
   */
  public int compareTo( Object object )
  {
    return ordinal - ( (NamedPeriod) object ).ordinal;
  }

  public final static NamedPeriod THIS_YEAR = new NamedPeriod( "ThisYear" );
  public final static NamedPeriod THIS_YEAR_UNTIL_LAST_MONTH_END = new NamedPeriod( "ThisYearUntilLastMonthEnd" );
  public final static NamedPeriod THIS_HALFYEAR = new NamedPeriod( "ThisHalfyear" );
  public final static NamedPeriod THIS_QUARTER = new NamedPeriod( "ThisQuarter" );
  public final static NamedPeriod THIS_MONTH = new NamedPeriod( "ThisMonth" );
  public final static NamedPeriod THIS_CALENDAR_MONTH = new NamedPeriod( "ActualCalendarMonth" );
  public final static NamedPeriod THIS_WEEK = new NamedPeriod( "ThisWeek" );
  public final static NamedPeriod THIS_CALENDAR_WEEK = new NamedPeriod( "ActualCalendarWeek" );
  public final static NamedPeriod LAST_YEAR = new NamedPeriod( "LastYear" );
  public final static NamedPeriod LAST_HALFYEAR = new NamedPeriod( "LastHalfyear" );
  public final static NamedPeriod LAST_QUARTER = new NamedPeriod( "LastQuarter" );
  public final static NamedPeriod LAST_MONTH = new NamedPeriod( "LastMonth" );
  public final static NamedPeriod LAST_WEEK = new NamedPeriod( "LastWeek" );
  public final static NamedPeriod NEXT_YEAR = new NamedPeriod( "NextYear" );
  public final static NamedPeriod NEXT_HALFYEAR = new NamedPeriod( "NextHalfyear" );
  public final static NamedPeriod NEXT_QUARTER = new NamedPeriod( "NextQuarter" );
  public final static NamedPeriod NEXT_MONTH = new NamedPeriod( "NextMonth" );
  public final static NamedPeriod NEXT_THREE_MONTHS = new NamedPeriod( "NextThreeMonths" );
  public final static NamedPeriod NEXT_SIX_MONTHS = new NamedPeriod( "NextSixMonths" );
  public final static NamedPeriod NEXT_WEEK = new NamedPeriod( "NextWeek" );
  public final static NamedPeriod LAST_CALENDAR_YEAR = new NamedPeriod( "LastCalendarYear" );
  public final static NamedPeriod LAST_CALENDAR_MONTH = new NamedPeriod( "LastCalendarMonth" );
  public final static NamedPeriod LAST_CALENDAR_WEEK = new NamedPeriod( "LastCalendarWeek" );
  public final static NamedPeriod NEXT_CALENDAR_YEAR = new NamedPeriod( "NextCalendarYear" );
  public final static NamedPeriod NEXT_CALENDAR_MONTH = new NamedPeriod( "NextCalendarMonth" );
  public final static NamedPeriod NEXT_CALENDAR_WEEK = new NamedPeriod( "NextCalendarWeek" );
  public final static NamedPeriod UNTIL_NOW = new NamedPeriod( "UntilNow" );
  public final static NamedPeriod FROM_NOW = new NamedPeriod( "FromNow" );
  public final static NamedPeriod UNTIL_YESTERDAY = new NamedPeriod( "UntilYesterday" );
  public final static NamedPeriod TODAY = new NamedPeriod( "Today" );
  public final static NamedPeriod YESTERDAY = new NamedPeriod( "Yesterday" );
  public final static NamedPeriod LAST_NINETY_DAYS = new NamedPeriod( "LastNinetyDays" );
  public final static NamedPeriod NEXT_NINETY_DAYS = new NamedPeriod( "NextNinetyDays" );
  public final static NamedPeriod LAST_SIXTY_DAYS = new NamedPeriod( "LastSixtyDays" );
  public final static NamedPeriod LAST_24_HOURS = new NamedPeriod( "Last24Hours" );
  public final static NamedPeriod LAST_2_MONTHS_AND_NEXT_3_MONTHS = new NamedPeriod( "Last2MonthsAndNext3Months" );
  public final static NamedPeriod LAST_6_MONTHS_AND_NEXT_3_MONTHS = new NamedPeriod( "Last6MonthsAndNext3Months" );
  public final static NamedPeriod LAST_2_CAL_MONTHS_AND_NEXT_3_CAL_MONTHS = new NamedPeriod( "Last2CalMonthsAndNext3CalMonths" );
  public final static NamedPeriod LAST_24_CAL_MONTHS_AND_NEXT_60_CAL_MONTHS = new NamedPeriod( "Last24CalMonthsAndNext60CalMonths" );
  public final static NamedPeriod LAST_CALENDAR_YEAR_SECOND = new NamedPeriod( "LastCalendarYearSecond" );
  public final static NamedPeriod LAST_CALENDAR_MONTH_SECOND = new NamedPeriod( "LastCalendarMonthSecond" );
  public final static NamedPeriod LAST_CALENDAR_WEEK_SECOND = new NamedPeriod( "LastCalendarWeekSecond" );
  public final static NamedPeriod LAST_QUARTER_SECOND = new NamedPeriod( "LastQuarterSecond" );
  public final static NamedPeriod NEXT_CALENDAR_YEAR_SECOND = new NamedPeriod( "NextCalendarYearSecond" );
  public final static NamedPeriod NEXT_CALENDAR_MONTH_SECOND = new NamedPeriod( "NextCalendarMonthSecond" );
  public final static NamedPeriod NEXT_CALENDAR_WEEK_SECOND = new NamedPeriod( "NextCalendarWeekSecond" );
  public final static NamedPeriod NEXT_QUARTER_SECOND = new NamedPeriod( "NextQuarterSecond" );
  public final static NamedPeriod LAST_YEAR_FULL_MONTH = new NamedPeriod( "LastYearFullMonth" );
  public final static NamedPeriod NEXT_YEAR_FULL_MONTH = new NamedPeriod( "NextYearFullMonth" );
  public final static NamedPeriod FIX_PERIOD = new NamedPeriod( "FixPeriod" );
  public final static NamedPeriod FIX_UNTIL_YESTERDAY = new NamedPeriod( "FixedUntilYesterday" );
  public final static NamedPeriod LAST_WEEK_BEGIN = new NamedPeriod( "LastCalendarWeekBegin" );
  public final static NamedPeriod LAST_WEEK_END = new NamedPeriod( "LastCalendarWeekEnd" );
  public final static NamedPeriod ACTUAL_WEEK_BEGIN = new NamedPeriod( "ActualCalendarWeekBegin" );
  public final static NamedPeriod ACTUAL_WEEK_END = new NamedPeriod( "ActualCalendarWeekEnd" );
  public final static NamedPeriod NEXT_WEEK_BEGIN = new NamedPeriod( "NextCalendarWeekBegin" );
  public final static NamedPeriod NEXT_WEEK_END = new NamedPeriod( "NextCalendarWeekEnd" );
  public final static NamedPeriod LAST_TERTIARY = new NamedPeriod( "LastTertiary" );
  public final static NamedPeriod THIS_TERTIARY = new NamedPeriod( "ThisTertiary" );
  public final static NamedPeriod NEXT_TERTIARY = new NamedPeriod( "NextTertiary" );
  public final static NamedPeriod THIS_MONTH_UNTIL_TODAY = new NamedPeriod( "ThisMonthUntilToday" );
  public final static NamedPeriod THIS_MONTH_UNTIL_YESTERDAY = new NamedPeriod( "ThisMonthUntilYesteray" );
  public final static NamedPeriod THIS_MONTH_AND_NEXT_2_MONTHS = new NamedPeriod( "ThisMonthAndNext2Months" );
  public final static NamedPeriod THIS_MONTH_UNTIL_END_OF_YEAR = new NamedPeriod( "ThisMonthUntilEndOfYear" );
  public final static NamedPeriod LAST_YEAR_UNTIL_LAST_MONTH_END = new NamedPeriod( "LastYearUntilLastMonthEnd" );
  public final static NamedPeriod LAST_YEAR_UNTIL_LAST_MONTH_END2 = new NamedPeriod( "LastYearUntilLastMonthEnd2" );
  public final static NamedPeriod THIS_CALENDAR_MONTH_AND_LAST_2_MONTHS = new NamedPeriod( "ThisCalendarMonthAndLast2Months" );
  public final static NamedPeriod THIS_CALENDAR_MONTH_AND_LAST_6_MONTHS = new NamedPeriod( "ThisCalendarMonthAndLast6Months" );
  public final static NamedPeriod THIS_CALENDAR_MONTH_AND_LAST_12_MONTHS = new NamedPeriod( "ThisCalendarMonthAndLast12Months" );
  public final static NamedPeriod THIS_CALENDAR_MONTH_AND_NEXT_3_MONTHS = new NamedPeriod( "ThisCalendarMonthAndNext3Months" );
  public final static NamedPeriod THIS_CALENDAR_MONTH_AND_NEXT_6_MONTHS = new NamedPeriod( "ThisCalendarMonthAndNext6Months" );
  public final static NamedPeriod THIS_CALENDAR_MONTH_AND_NEXT_12_MONTHS = new NamedPeriod( "ThisCalendarMonthAndNext12Months" );
  public final static NamedPeriod FIRST_HALFYEAR = new NamedPeriod( "FirstHalfYear" );
  public final static NamedPeriod SECOND_HALFYEAR = new NamedPeriod( "SecondHalfYear" );
  public final static NamedPeriod YEAR_TO_DATE = new NamedPeriod( "YearToDate" );

  /**
   * There is no default period, so getDefault returns null and callers have to handle that.
   */
  public final static NamedPeriod DEFAULT = null;

  /**
   * Defines the valid set in its own order, which getAll and all expose and forName searches. This
   * is not declaration order, so LAST_SIXTY_DAYS has ordinal 33 but index 26. A constant declared
   * above but left out of this array cannot be found by forName or listed by getAll.
   */
  private final static NamedPeriod[] VALS =
    { NamedPeriod.THIS_YEAR
    , NamedPeriod.THIS_YEAR_UNTIL_LAST_MONTH_END
    , NamedPeriod.THIS_HALFYEAR
    , NamedPeriod.THIS_QUARTER
    , NamedPeriod.THIS_MONTH
    , NamedPeriod.THIS_CALENDAR_MONTH
    , NamedPeriod.THIS_WEEK
    , NamedPeriod.THIS_CALENDAR_WEEK
    , NamedPeriod.LAST_YEAR
    , NamedPeriod.LAST_HALFYEAR
    , NamedPeriod.LAST_QUARTER
    , NamedPeriod.LAST_MONTH
    , NamedPeriod.LAST_WEEK
    , NamedPeriod.NEXT_YEAR
    , NamedPeriod.NEXT_HALFYEAR
    , NamedPeriod.NEXT_QUARTER
    , NamedPeriod.NEXT_MONTH
    , NamedPeriod.NEXT_THREE_MONTHS
    , NamedPeriod.NEXT_SIX_MONTHS
    , NamedPeriod.NEXT_WEEK
    , NamedPeriod.LAST_CALENDAR_YEAR
    , NamedPeriod.LAST_CALENDAR_MONTH
    , NamedPeriod.LAST_CALENDAR_WEEK
    , NamedPeriod.NEXT_CALENDAR_YEAR
    , NamedPeriod.NEXT_CALENDAR_MONTH
    , NamedPeriod.NEXT_CALENDAR_WEEK
    , NamedPeriod.LAST_SIXTY_DAYS
    , NamedPeriod.LAST_24_HOURS
    , NamedPeriod.LAST_2_MONTHS_AND_NEXT_3_MONTHS
    , NamedPeriod.LAST_6_MONTHS_AND_NEXT_3_MONTHS
    , NamedPeriod.LAST_2_CAL_MONTHS_AND_NEXT_3_CAL_MONTHS
    , NamedPeriod.LAST_24_CAL_MONTHS_AND_NEXT_60_CAL_MONTHS
    , NamedPeriod.UNTIL_NOW
    , NamedPeriod.FROM_NOW
    , NamedPeriod.UNTIL_YESTERDAY
    , NamedPeriod.TODAY
    , NamedPeriod.YESTERDAY
    , NamedPeriod.LAST_CALENDAR_YEAR_SECOND
    , NamedPeriod.LAST_CALENDAR_MONTH_SECOND
    , NamedPeriod.LAST_CALENDAR_WEEK_SECOND
    , NamedPeriod.LAST_QUARTER_SECOND
    , NamedPeriod.NEXT_CALENDAR_YEAR_SECOND
    , NamedPeriod.NEXT_CALENDAR_MONTH_SECOND
    , NamedPeriod.NEXT_CALENDAR_WEEK_SECOND
    , NamedPeriod.NEXT_QUARTER_SECOND
    , NamedPeriod.LAST_WEEK_BEGIN
    , NamedPeriod.LAST_WEEK_END
    , NamedPeriod.ACTUAL_WEEK_BEGIN
    , NamedPeriod.ACTUAL_WEEK_END
    , NamedPeriod.NEXT_WEEK_BEGIN
    , NamedPeriod.NEXT_WEEK_END
    , NamedPeriod.NEXT_YEAR_FULL_MONTH
    , NamedPeriod.LAST_YEAR_FULL_MONTH
    , NamedPeriod.LAST_TERTIARY
    , NamedPeriod.THIS_TERTIARY
    , NamedPeriod.NEXT_TERTIARY
    , NamedPeriod.FIX_PERIOD
    , NamedPeriod.FIX_UNTIL_YESTERDAY
    , NamedPeriod.THIS_MONTH_UNTIL_TODAY
    , NamedPeriod.THIS_MONTH_UNTIL_YESTERDAY
    , NamedPeriod.THIS_MONTH_AND_NEXT_2_MONTHS
    , NamedPeriod.THIS_MONTH_UNTIL_END_OF_YEAR
    , NamedPeriod.LAST_YEAR_UNTIL_LAST_MONTH_END
    , NamedPeriod.LAST_YEAR_UNTIL_LAST_MONTH_END2
    , NamedPeriod.THIS_CALENDAR_MONTH_AND_LAST_2_MONTHS
    , NamedPeriod.THIS_CALENDAR_MONTH_AND_LAST_6_MONTHS
    , NamedPeriod.THIS_CALENDAR_MONTH_AND_LAST_12_MONTHS
    , NamedPeriod.THIS_CALENDAR_MONTH_AND_NEXT_3_MONTHS
    , NamedPeriod.THIS_CALENDAR_MONTH_AND_NEXT_6_MONTHS
    , NamedPeriod.THIS_CALENDAR_MONTH_AND_NEXT_12_MONTHS
    , NamedPeriod.FIRST_HALFYEAR
    , NamedPeriod.SECOND_HALFYEAR
    , NamedPeriod.YEAR_TO_DATE
    };

  /**
   * Returns the shared constant with the same ordinal, so a deserialized period is that identical
   * object and == comparisons keep working.
   */
  private Object readResolve() throws ObjectStreamException
  {
    // VALS is not in declaration order, so match by ordinal instead of indexing
    for ( int i = 0; i < VALS.length; i ++ )
      if ( VALS[i].ordinal == ordinal )
        return VALS[i];
    // No listed constant has this ordinal, as with the object made by the public constructor, so
    // the freshly deserialized instance is kept.
    return this;
  }

  /**
   * A linear, case-sensitive search of VALS by name. Unknown names raise ClassNotFoundException. A
   * null name gets past the loop and then throws NullPointerException at contains.
   */
  public static NamedPeriod forName( String name )
    throws ClassNotFoundException
  {
    for ( int i = 0; i < VALS.length; i ++ )
      if ( VALS[i].name.equals( name ) )
        return VALS[i];
    // A name spelled with "Quartal" is retried with every "Quartal" replaced by "Quarter", so
    // "NextQuartalSecond" becomes "NextQuarterSecond" and returns NEXT_QUARTER_SECOND. The retried
    // name no longer contains "Quartal", so the recursion stops after one level.
    if ( name.contains( "Quartal" ) )
      return forName( name.replace( "Quartal", "Quarter" ) );
    else
      throw new ClassNotFoundException( "Invalid NamedPeriod name: '" + name + "'" );
  }

  /**
   * The instance form of forName, so the object from the public constructor can turn stored names
   * back into constants.
   */
  public NamedPeriod create( String name )
    throws ClassNotFoundException
  {
    return NamedPeriod.forName( name );
  }

  /**
   * There is nothing to reload, because the set of constants is fixed once the class is
   * initialized.
   */
  public void reload()
  {
  }

  /**
   * A fixed-size list view backed by VALS, in VALS order; a write through set changes VALS itself.
   */
  public List getAll()
  {
    return Arrays.asList( VALS );
  }

  /**
   * Returns VALS itself rather than a copy, so changing an element changes what forName and getAll
   * see.
   */
  public static NamedPeriod[] all()
  {
    return VALS;
  }

  public ProgrammingConstants getDefault()
  {
    return DEFAULT;
  }

  /**
   * Start and stop have nothing to manage for a fixed set of constants.
   */
  public void start() {}

  public void stop() {}

  /**
   * Every instance reports Integer.MIN_VALUE, the lowest possible int.
   */
  public int getOrder()
  {
    return Integer.MIN_VALUE;
  }

}
