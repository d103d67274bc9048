/*
 * Grants access to client "0" only; the private constructor leaves STANDARD_CLIENT as the only
 * instance.
 */
package com.cyteto.v20.multiclient.impl;

/**
 * Access to the standard client "0" only.
 */
public class StandardClient extends SimpleClientAccess {

  private static final long serialVersionUID = 1L;

  public static final StandardClient STANDARD_CLIENT = new StandardClient();

  private StandardClient() {
    super( "0" );
  }

}
