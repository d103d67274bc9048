package com.cyteto.v20.access.authentication;

/**
 * A login could not be authenticated (unknown user or wrong credentials).
 */
public class AuthenticationException extends Exception {

  private static final long serialVersionUID = 1L;


  public AuthenticationException() {
    super( "Authentication failed" );
  }

}
