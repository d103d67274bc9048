package com.cyteto.v20.crypt.impl;

import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.SystemConfig;
import com.cyteto.v20.crypt.EncryptionException;
import com.cyteto.v20.crypt.MasterKey;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Master key kept as Base64 text in a file, by default config/MASTER.KEY (system setting
 * MasterKeyFile). The file is read on first use; when it does not exist, the first encryption
 * creates it with a new random key. Decrypting without the file fails.
 */
public class FileMasterKey implements MasterKey {

  public static final String DEFAULT_FILE = "config/MASTER.KEY";

  /**
   * Marks texts encrypted with the master key.
   */
  static final String PREFIX = StandardEncryptionManager.MASTER_KEY_PROVIDER + ":";

  private final File file;
  private SecretKey  key;


  public FileMasterKey( File file) {
    this.file = file;
  }


  public FileMasterKey( SystemConfig systemConfig) {
    this( new File( systemConfig.getMasterKeyFile() != null
      ? systemConfig.getMasterKeyFile()
      : Fullname.fullname( DEFAULT_FILE)));
  }


  @Override
  public synchronized SecretKey getKey() throws EncryptionException {
    if ( key == null) {
      key = file.exists() ? read() : create();
    }
    return key;
  }


  /**
   * Only decrypting needs an existing key: a missing file is an error here, not a new key.
   */
  synchronized SecretKey getExistingKey() throws EncryptionException {
    if ( key == null) {
      if ( ! file.exists()) {
        throw new EncryptionException( "Master key file " + file.getAbsolutePath() + " not found");
      }
      key = read();
    }
    return key;
  }


  @Override
  public String encrypt( String plain) throws EncryptionException {
    return PREFIX + new StandardEncryptionManager.AesProvider( getKey()).encrypt( plain);
  }


  private SecretKey read() throws EncryptionException {
    try {
      String text = new String( Files.readAllBytes( file.toPath()), StandardCharsets.US_ASCII).trim();
      return new SecretKeySpec( Base64.getDecoder().decode( text), "AES");
    } catch ( IOException | IllegalArgumentException ex) {
      throw new EncryptionException( "Cannot read master key file " + file.getAbsolutePath(), ex);
    }
  }


  private SecretKey create() throws EncryptionException {
    try {
      KeyGenerator generator = KeyGenerator.getInstance( "AES");
      generator.init( 256);
      SecretKey newKey = generator.generateKey();
      if ( file.getParentFile() != null) {
        file.getParentFile().mkdirs();
      }
      Files.write( file.toPath(), Base64.getEncoder().encodeToString( newKey.getEncoded()).getBytes( StandardCharsets.US_ASCII));
      return newKey;
    } catch ( NoSuchAlgorithmException | IOException ex) {
      throw new EncryptionException( "Cannot create master key file " + file.getAbsolutePath(), ex);
    }
  }
}
