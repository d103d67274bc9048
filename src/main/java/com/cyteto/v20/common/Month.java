package com.cyteto.v20.common;

/**
 * The months of the year. The ordinal is the zero-based month of java.util.Calendar (January is
 * 0), so the declaration order must not change.
 */
public enum Month
{

  January,
  February,
  March,
  April,
  May,
  June,
  July,
  August,
  September,
  October,
  November,
  December;


  /**
   * @param ordinal  Zero-based, as Calendar.MONTH (0 to 11)
   */
  public static Month forOrdinal( int ordinal )
  {
    if ( ordinal < 0 || ordinal >= values().length )
      throw new IllegalArgumentException( "Invalid month ordinal: " + ordinal );
    return values()[ordinal];
  }


  /**
   * @param monthNumber  One-based, 1 for January to 12 for December
   */
  public static Month forMonthNumber( int monthNumber )
  {
    if ( monthNumber < 1 || monthNumber > values().length )
      throw new IllegalArgumentException( "Invalid month number: " + monthNumber );
    return values()[monthNumber - 1];
  }

}
