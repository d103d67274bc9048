package com.cyteto.v20.crypt;

import com.cyteto.v20.application.components.ServerComponent;

import javax.crypto.SecretKey;

/**
 * The server's secret key, from which all encryption providers are derived. encrypt gives the
 * marked form that EncryptionManager.decrypt accepts, e.g. for passwords in config files.
 */
public interface MasterKey extends ServerComponent {

  /**
   * The key itself. Fails if the key is missing and cannot be created.
   */
  SecretKey getKey() throws EncryptionException;

  String encrypt( String plain) throws EncryptionException;
}
