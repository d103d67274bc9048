/*
 * Exception raised by the localization code that carries a byte type code, one of the TYPE_
 * constants, and an optional text readable through getText. The type defaults to TYPE_FATAL (0).
 */
package com.cyteto.v20.locale;

import com.cyteto.v20.application.BsmException;

public class LocalizationException extends BsmException {

	private static final long serialVersionUID = 1L;

  public final static byte TYPE_FATAL = 0;
  public final static byte TYPE_FIELD_NOT_FOUND = 1;
  public final static byte TYPE_DOCUMENT_TYPE_NOT_FOUND = 2;

  private byte type = 0;
  private String text = null;


  public LocalizationException (byte type) {
    this.type = type;
  }


  public LocalizationException (byte type, String text) {
    this.type = type;
    this.text = text;
  }


  public String getText () {
    return text;
  }


}
