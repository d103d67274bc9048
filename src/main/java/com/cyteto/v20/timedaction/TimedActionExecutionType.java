package com.cyteto.v20.timedaction;

/**
 * For whom a timed action runs: its owning user, or each of its recipients.
 */
public enum TimedActionExecutionType {

  User,
  Recipients;


  /**
   * @return the type of that name; User for an empty or unknown name
   */
  public static TimedActionExecutionType getTypeByName( String name ) {
    for ( TimedActionExecutionType type : values() ) {
      if ( type.name().equals( name ) ) {
        return type;
      }
    }
    return User;
  }

}
