package com.cyteto.v20.common;

/**
 * The days of the week, Monday first. CommonEnums registers the names as a server collection.
 */
public enum Weekday
{

  Monday,
  Tuesday,
  Wednesday,
  Thursday,
  Friday,
  Saturday,
  Sunday;


  /**
   * The first three letters of the English name, e.g. "Mon".
   */
  public String getShortName()
  {
    return name().substring( 0, 3 );
  }

}
