package com.cyteto.v20.common.constants;

import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.ProgrammingConstants;
import com.cyteto.v20.application.components.SimpleServerCollection;
import com.cyteto.v20.application.components.impl.ReloadableCollection;
import com.cyteto.v20.document.Value;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Type-safe enumeration of the intervals a time span is divided into, e.g. the periods of a report
 * or of a figure. Each constant is a singleton; readResolve keeps deserialized copies identical to
 * the constants, so == comparisons hold.
 */
public class TimeInterval
  implements Serializable, ProgrammingConstants
{

  public static final String COLLECTION_NAME = "TimeInterval";

  private final String name;

  /**
   * Registers the names of all intervals in the server collection COLLECTION_NAME, which report
   * definitions offer for their "Interval" and "Period" fields. The object built here is none of
   * the constants.
   */
  public TimeInterval( ServerCollectionManager serverCollectionManager )
  {
    name = null;
    ReloadableCollection collection = new SimpleServerCollection( serverCollectionManager, COLLECTION_NAME );
    for ( int i = 0; i < VALS.length; i ++ )
      collection.add( Value.create( VALS[i].getName() ) );
  }

  public String getCollectionName()
  {
    return COLLECTION_NAME;
  }

  /**
   * Must stay above the constants so the counter is initialized before DAILY takes ordinal 0.
   */
  private static int nextOrdinal = 0;
  private final int ordinal = nextOrdinal++;

  private TimeInterval( String name )
  {
    this.name = name;
  }

  /**
   * The stored name, e.g. "Monthly"; forName reads it back.
   */
  public String getName()
  {
    return name;
  }

  public String toString()
  {
    return getName();
  }

  public final static TimeInterval DAILY = new TimeInterval( "Daily" );
  public final static TimeInterval WEEKLY = new TimeInterval( "Weekly" );
  public final static TimeInterval MONTHLY = new TimeInterval( "Monthly" );
  public final static TimeInterval QUARTERLY = new TimeInterval( "Quarterly" );
  public final static TimeInterval HALFYEARLY = new TimeInterval( "Halfyearly" );
  public final static TimeInterval YEARLY = new TimeInterval( "Yearly" );

  public final static TimeInterval DEFAULT = MONTHLY;

  /**
   * Must list the constants in declaration order, because readResolve uses the ordinal as the
   * index.
   */
  private final static TimeInterval[] VALS =
    { TimeInterval.DAILY
    , TimeInterval.WEEKLY
    , TimeInterval.MONTHLY
    , TimeInterval.QUARTERLY
    , TimeInterval.HALFYEARLY
    , TimeInterval.YEARLY
    };

  private Object readResolve() throws ObjectStreamException
  {
    return VALS[ordinal];
  }

  /**
   * Exact, case-sensitive match on the name; an unknown name or null throws
   * ClassNotFoundException.
   */
  public static TimeInterval forName( String name )
    throws ClassNotFoundException
  {
    for ( int i = 0; i < VALS.length; i ++ )
      if ( VALS[i].name.equals( name ) )
        return VALS[i];
    throw new ClassNotFoundException( "Invalid TimeInterval name: '" + name + "'" );
  }

  public ProgrammingConstants getDefault()
  {
    return DEFAULT;
  }

}
