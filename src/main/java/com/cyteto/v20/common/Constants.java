package com.cyteto.v20.common;

/**
 * Constants shared across the packages.
 */
public class Constants
{

  /**
   * The scope a value such as a counter lives in: the whole server, the user's session
   * (application), or the current transaction.
   */
  public enum SessionContext
  {
    SERVER,
    SESSION,
    TRANSACTION
  }

}
