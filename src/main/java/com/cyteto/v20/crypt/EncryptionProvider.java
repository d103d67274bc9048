package com.cyteto.v20.crypt;

/**
 * One way of encrypting texts, picked by its id from the EncryptionManager (e.g. "C02" for the
 * parameters of ballot links). decrypt reverses encrypt.
 */
public interface EncryptionProvider {

  String encrypt( String plain) throws EncryptionException;

  String decrypt( String encrypted) throws EncryptionException;
}
