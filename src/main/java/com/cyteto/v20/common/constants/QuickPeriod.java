package com.cyteto.v20.common.constants;

import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.ProgrammingConstants;
import com.cyteto.v20.application.components.SimpleServerCollection;
import com.cyteto.v20.application.components.impl.ReloadableCollection;
import com.cyteto.v20.document.Value;

/**
 * Type-safe enumeration of the periods that can be picked quickly within one year: the whole year,
 * a quarter or a month. DateUtils builds the time period of a constant in a given year and scrolls
 * from one constant to the next.
 */
public class QuickPeriod
  implements ProgrammingConstants
{

  public static final String COLLECTION_NAME = "QuickPeriod";

  private final String name;

  /**
   * Registers the names of all quick periods in the server collection COLLECTION_NAME. The object
   * built here is none of the constants.
   */
  public QuickPeriod( ServerCollectionManager serverCollectionManager )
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

  private QuickPeriod( String name )
  {
    this.name = name;
  }

  public String getName()
  {
    return name;
  }

  public final static QuickPeriod YEAR = new QuickPeriod( "Year" );
  public final static QuickPeriod QUARTER1 = new QuickPeriod( "Quarter1" );
  public final static QuickPeriod QUARTER2 = new QuickPeriod( "Quarter2" );
  public final static QuickPeriod QUARTER3 = new QuickPeriod( "Quarter3" );
  public final static QuickPeriod QUARTER4 = new QuickPeriod( "Quarter4" );
  public final static QuickPeriod M01_JANUARY = new QuickPeriod( "January" );
  public final static QuickPeriod M02_FEBRUARY = new QuickPeriod( "February" );
  public final static QuickPeriod M03_MARCH = new QuickPeriod( "March" );
  public final static QuickPeriod M04_APRIL = new QuickPeriod( "April" );
  public final static QuickPeriod M05_MAY = new QuickPeriod( "May" );
  public final static QuickPeriod M06_JUNE = new QuickPeriod( "June" );
  public final static QuickPeriod M07_JULY = new QuickPeriod( "July" );
  public final static QuickPeriod M08_AUGUST = new QuickPeriod( "August" );
  public final static QuickPeriod M09_SEPTEMBER = new QuickPeriod( "September" );
  public final static QuickPeriod M10_OCTOBER = new QuickPeriod( "October" );
  public final static QuickPeriod M11_NOVEMBER = new QuickPeriod( "November" );
  public final static QuickPeriod M12_DECEMBER = new QuickPeriod( "December" );

  public final static QuickPeriod DEFAULT = YEAR;

  private final static QuickPeriod[] VALS =
    { QuickPeriod.YEAR
    , QuickPeriod.QUARTER1
    , QuickPeriod.QUARTER2
    , QuickPeriod.QUARTER3
    , QuickPeriod.QUARTER4
    , QuickPeriod.M01_JANUARY
    , QuickPeriod.M02_FEBRUARY
    , QuickPeriod.M03_MARCH
    , QuickPeriod.M04_APRIL
    , QuickPeriod.M05_MAY
    , QuickPeriod.M06_JUNE
    , QuickPeriod.M07_JULY
    , QuickPeriod.M08_AUGUST
    , QuickPeriod.M09_SEPTEMBER
    , QuickPeriod.M10_OCTOBER
    , QuickPeriod.M11_NOVEMBER
    , QuickPeriod.M12_DECEMBER
    };

  /**
   * Returns the internal array itself, not a copy: the year, then the quarters, then the months.
   */
  public static QuickPeriod[] all()
  {
    return VALS;
  }

  public ProgrammingConstants getDefault()
  {
    return DEFAULT;
  }

}
