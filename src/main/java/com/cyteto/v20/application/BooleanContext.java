/*
 * A named Context whose evaluation ignores the application and returns the boolean given at
 * construction.
 */
package com.cyteto.v20.application;

public class BooleanContext extends Context {

  protected boolean value;

  /**
   *  @param name
   *  @param value
   */
  public BooleanContext( String name, boolean value ) {
    super( name );
    this.value = value;
  }

  @Override
  public boolean evaluate( Application application ) {
    return value;
  }
}
