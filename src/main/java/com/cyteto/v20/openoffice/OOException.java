/*
 * Exception for the OpenOffice layer; messages are wrapped in a LocalizedString of the
 * "OpenOffice" group, and the message-only form passes a null cause.
 */
package com.cyteto.v20.openoffice;

import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.locale.LocalizedString;

public class OOException extends BsmException {
  
  private static final long serialVersionUID = 1L;


  public OOException(String message) {
	  this(null, message);
  }

  public OOException(Exception ex) {
    super(ex);
  }
  
  public OOException(Exception ex, String message) {
    super(ex, new LocalizedString("OpenOffice", message));
  }

}
