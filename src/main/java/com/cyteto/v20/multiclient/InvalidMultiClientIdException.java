package com.cyteto.v20.multiclient;

import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.locale.LocalizedString;

/**
 * A client id or access mask that does not follow the syntax of client ids.
 */
public class InvalidMultiClientIdException extends BsmException {

  private static final long serialVersionUID = 1L;

  public InvalidMultiClientIdException( String id ) {
    super( new LocalizedString( "MultiClient", "Invalid client id '$0'", id ) );
  }

}
