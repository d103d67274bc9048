package com.cyteto.v20.common.constants;

import com.cyteto.v20.document.DocumentValidityTypes;
import com.cyteto.v20.locale.LocalizedString;

/**
 * The level of a log message. Declaration order is the order of severity, so compareTo gives
 * DEBUG < INFO < WARNING < ERROR; append no value in between.
 */
public enum LogLevel
{

  DEBUG( "Debug" ),
  INFO( "Info" ),
  WARNING( "Warning" ),
  ERROR( "Error" );


  private final String name;


  LogLevel( String name )
  {
    this.name = name;
  }


  public String getName()
  {
    return name;
  }


  /**
   * The position in the order of severity, 0 for DEBUG to 3 for ERROR.
   */
  public int getOrdinal()
  {
    return ordinal();
  }


  /**
   * The caption of the level, from category Value.LogLevel.
   */
  public LocalizedString toLocalizedString()
  {
    return new LocalizedString( "Value.LogLevel", name );
  }


  /**
   * Maps a level to a document validity: WARNING to WARNING, ERROR to INVALID, and DEBUG, INFO and
   * null to VALID.
   */
  public static byte toValidity( LogLevel level )
  {
    if ( level == WARNING )
      return DocumentValidityTypes.WARNING;
    if ( level == ERROR )
      return DocumentValidityTypes.INVALID;
    return DocumentValidityTypes.VALID;
  }

}
