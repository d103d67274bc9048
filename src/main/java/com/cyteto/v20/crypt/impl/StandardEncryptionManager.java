/*
 * Turns marked texts of the form "id:payload" back into plain text and hands out AES providers per
 * id. decrypt checks the mark with isEncrypted, then gets the id's provider from the private
 * getProvider. That provider is built once from the master key, derived for every id but the
 * master key's own, and cached until reload clears the map. Public getProvider may let the master
 * key be created, while decryption through a FileMasterKey needs the key file to exist.
 */
package com.cyteto.v20.crypt.impl;

import com.cyteto.v20.application.Server;
import com.cyteto.v20.crypt.EncryptionException;
import com.cyteto.v20.crypt.EncryptionManager;
import com.cyteto.v20.crypt.EncryptionProvider;
import com.cyteto.v20.crypt.MasterKey;

import java.nio.charset.StandardCharsets;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption manager on top of the master key. Provider "C01" encrypts with the master key itself;
 * every other known provider (e.g. "C02" for ballot links) uses its own key derived from the
 * master key, so texts of one provider cannot be read with another.
 */
public class StandardEncryptionManager implements EncryptionManager {

  public static final String MASTER_KEY_PROVIDER = "C01";

  public static final String LINK_PROVIDER = "C02";

  /**
   * Group 1 is the id, letters and digits only, so it ends at the first colon; group 2 is the
   * rest, and DOTALL lets it span line breaks. For example, "C02:abc" gives id C02 and payload
   * abc.
   */
  private static final Pattern MARKED = Pattern.compile( "^([A-Za-z0-9]+):(.*)$", Pattern.DOTALL);

  private final MasterKey masterKey;

  /**
   * Built providers by id, guarded by this object's lock through the synchronized getProvider and
   * reload.
   */
  private final Map<String, EncryptionProvider> providers = new HashMap<>();


  public StandardEncryptionManager( MasterKey masterKey) {
    this.masterKey = masterKey;
  }


  public static EncryptionManager getInstance() {
    return Server.getServer().getComponentOfType( EncryptionManager.class);
  }


  @Override
  public boolean isEncrypted( String text) {
    if ( text == null) {
      return false;
    }
    Matcher matcher = MARKED.matcher( text);
    // A text like "note:x", whose prefix is not a known id, counts as plain.
    return matcher.matches() && isKnown( matcher.group( 1));
  }


  @Override
  public String decrypt( String text) throws EncryptionException {
    if ( ! isEncrypted( text)) {
      return text;
    }
    Matcher matcher = MARKED.matcher( text);
    // isEncrypted has already matched this text with the same pattern, so this match always
    // succeeds and only fills the groups.
    matcher.matches();
    // Passing false keeps a missing FileMasterKey file from being created just to decrypt.
    return getProvider( matcher.group( 1), false).decrypt( matcher.group( 2));
  }


  @Override
  public EncryptionProvider getProvider( String id) throws EncryptionException {
    return getProvider( id, true);
  }


  /**
   * create: a missing master key may be created (for encrypting); when decrypting it must exist.
   */
  private synchronized EncryptionProvider getProvider( String id, boolean create) throws EncryptionException {
    if ( ! isKnown( id)) {
      throw new EncryptionException( "Unknown encryption provider '" + id + "'");
    }
    EncryptionProvider provider = providers.get( id);
    if ( provider == null) {
      // Any other MasterKey offers no way to insist on an existing key, so getKey is used for it
      // either way.
      SecretKey key = create || ! ( masterKey instanceof FileMasterKey)
        ? masterKey.getKey()
        : ((FileMasterKey)masterKey).getExistingKey();
      if ( ! MASTER_KEY_PROVIDER.equals( id)) {
        // "C02" gets the HMAC-SHA256 of its id under the master key, while "C01" uses the master
        // key unchanged.
        key = derive( key, id);
      }
      provider = new AesProvider( key);
      // The provider is kept whichever flag built it, so later calls reuse it without checking the
      // key file again.
      providers.put( id, provider);
    }
    return provider;
  }


  private static boolean isKnown( String id) {
    return MASTER_KEY_PROVIDER.equals( id) || LINK_PROVIDER.equals( id);
  }


  /**
   * HMAC-SHA256 of the provider id under the master key gives the provider's AES key.
   */
  private static SecretKey derive( SecretKey masterKey, String id) throws EncryptionException {
    try {
      Mac mac = Mac.getInstance( "HmacSHA256");
      mac.init( new SecretKeySpec( masterKey.getEncoded(), "HmacSHA256"));
      // HMAC-SHA256 yields 32 bytes, so every derived key is AES-256, whatever the master key's
      // length.
      byte[] derived = mac.doFinal( id.getBytes( StandardCharsets.UTF_8));
      return new SecretKeySpec( derived, "AES");
    } catch ( GeneralSecurityException ex) {
      throw new EncryptionException( "Cannot derive key for provider " + id, ex);
    }
  }


  @Override
  public synchronized void reload() {
    // The next getProvider asks the master key again and derives the keys anew.
    providers.clear();
  }


  /**
   * AES/GCM with a random IV per text. The result is the IV followed by the cipher text, in URL-safe
   * Base64 without padding, so it may stand in links and config files as it is.
   */
  static class AesProvider implements EncryptionProvider {

    private static final String       TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * A 12-byte IV is the length GCM uses directly. doFinal appends the 128-bit tag to the cipher
     * text.
     */
    private static final int          IV_LENGTH      = 12;
    private static final int          TAG_BITS       = 128;
    private static final SecureRandom RANDOM         = new SecureRandom();

    private final SecretKey key;


    AesProvider( SecretKey key) {
      this.key = key;
    }


    @Override
    public String encrypt( String plain) throws EncryptionException {
      if ( plain == null) {
        return null;
      }
      try {
        byte[] iv = new byte[ IV_LENGTH];
        // A fresh IV per call makes the same text encrypt differently each time; GCM must never
        // see one IV twice under one key.
        RANDOM.nextBytes( iv);
        Cipher cipher = Cipher.getInstance( TRANSFORMATION);
        cipher.init( Cipher.ENCRYPT_MODE, key, new GCMParameterSpec( TAG_BITS, iv));
        byte[] encrypted = cipher.doFinal( plain.getBytes( StandardCharsets.UTF_8));
        ByteBuffer buffer = ByteBuffer.allocate( iv.length + encrypted.length);
        buffer.put( iv).put( encrypted);
        // For example, 5 UTF-8 bytes give 12 + 5 + 16 = 33 bytes, which is 44 Base64 characters.
        return Base64.getUrlEncoder().withoutPadding().encodeToString( buffer.array());
      } catch ( GeneralSecurityException ex) {
        throw new EncryptionException( "Cannot encrypt", ex);
      }
    }


    @Override
    public String decrypt( String encrypted) throws EncryptionException {
      if ( encrypted == null) {
        return null;
      }
      try {
        byte[] data = Base64.getUrlDecoder().decode( encrypted.trim());
        // A text no longer than the IV holds no cipher text or tag to check.
        if ( data.length <= IV_LENGTH) {
          throw new EncryptionException( "Encrypted text is too short");
        }
        Cipher cipher = Cipher.getInstance( TRANSFORMATION);
        cipher.init( Cipher.DECRYPT_MODE, key, new GCMParameterSpec( TAG_BITS, data, 0, IV_LENGTH));
        // doFinal checks the tag before returning, so an altered text or a wrong key throws
        // AEADBadTagException, a GeneralSecurityException.
        byte[] plain = cipher.doFinal( data, IV_LENGTH, data.length - IV_LENGTH);
        return new String( plain, StandardCharsets.UTF_8);
      } catch ( IllegalArgumentException | GeneralSecurityException ex) {
        throw new EncryptionException( "Cannot decrypt", ex);
      }
    }
  }
}
