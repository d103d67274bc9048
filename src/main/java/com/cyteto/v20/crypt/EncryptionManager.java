package com.cyteto.v20.crypt;

import com.cyteto.v20.application.components.ServerComponent;

/**
 * Decrypts the marked texts written by MasterKey.encrypt, e.g. passwords of JDBC and LDAP
 * configs, and hands out encryption providers by id.
 */
public interface EncryptionManager extends ServerComponent {

  /**
   * True if the text has the marked form of an encrypted value.
   */
  boolean isEncrypted( String text);

  /**
   * Decrypts a marked text. A text that is not marked (a plain password, null) is returned as it
   * is.
   */
  String decrypt( String text) throws EncryptionException;

  /**
   * The provider with the given id; an unknown id throws.
   */
  EncryptionProvider getProvider( String id) throws EncryptionException;
}
