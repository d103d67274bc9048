package com.cyteto.v20.crypt;

/**
 * A value could not be encrypted or decrypted: missing or broken key, unknown provider, or a
 * damaged encrypted text.
 */
public class EncryptionException extends Exception {

  private static final long serialVersionUID = 1L;


  public EncryptionException( String message) {
    super( message);
  }


  public EncryptionException( String message, Throwable cause) {
    super( message, cause);
  }
}
