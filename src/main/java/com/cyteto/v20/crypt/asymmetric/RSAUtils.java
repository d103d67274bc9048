/*
 * Generates RSA key pairs, stores and loads them as Base64 text, and encrypts and decrypts strings
 * with them. Files written by writeToFiles are read back by loadPrivateFromFile and
 * loadPublicFromFile, and toString and fromPublicKeyString carry a public key as a single string.
 * Text becomes UTF-8 bytes before encryption, and the cipher bytes travel as Base64, so encrypt's
 * output is exactly what decrypt expects.
 */
package com.cyteto.v20.crypt.asymmetric;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * RSA helpers. Keys are kept as Base64 text of their standard encodings (X.509 for public keys,
 * PKCS#8 for private keys), in files as well as in strings. Texts encrypted with one key of a pair
 * are decrypted with the other one; the encrypted form is Base64.
 */
public class RSAUtils {

  private static final String ALGORITHM      = "RSA";
  /**
   * Each doFinal handles a single RSA block. With a 2048-bit key, the UTF-8 text may be at most
   * 256 - 11 = 245 bytes, because PKCS#1 padding takes 11 of them.
   */
  private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";


  public static KeyPair generateKeyPair( int keyLength) throws NoSuchAlgorithmException {
    KeyPairGenerator generator = KeyPairGenerator.getInstance( ALGORITHM);
    // The length is in bits, for example 2048; the provider rejects lengths it does not support.
    generator.initialize( keyLength);
    return generator.generateKeyPair();
  }


  public static void writeToFiles( KeyPair keyPair, File privateKeyFile, File publicKeyFile) throws IOException {
    // getEncoded gives PKCS#8 bytes for the private key and X.509 bytes for the public key,
    // matching the specs the two load methods use.
    write( privateKeyFile, keyPair.getPrivate().getEncoded());
    write( publicKeyFile, keyPair.getPublic().getEncoded());
  }


  public static PrivateKey loadPrivateFromFile( File file)
  throws NoSuchAlgorithmException, InvalidKeySpecException, IOException {
    return KeyFactory.getInstance( ALGORITHM).generatePrivate( new PKCS8EncodedKeySpec( read( file)));
  }


  public static PublicKey loadPublicFromFile( File file)
  throws NoSuchAlgorithmException, InvalidKeySpecException, IOException {
    return KeyFactory.getInstance( ALGORITHM).generatePublic( new X509EncodedKeySpec( read( file)));
  }


  public static String toString( PublicKey publicKey) {
    return Base64.getEncoder().encodeToString( publicKey.getEncoded());
  }


  public static PublicKey fromPublicKeyString( String publicKeyString)
  throws NoSuchAlgorithmException, InvalidKeySpecException {
    try {
      // The MIME decoder skips line breaks and other characters outside the Base64 alphabet, so a
      // wrapped key still decodes. Bad Base64 surfaces as a checked InvalidKeySpecException
      // instead of an unchecked exception.
      byte[] encoded = Base64.getMimeDecoder().decode( publicKeyString.trim());
      return KeyFactory.getInstance( ALGORITHM).generatePublic( new X509EncodedKeySpec( encoded));
    } catch ( IllegalArgumentException ex) {
      throw new InvalidKeySpecException( "Public key is no Base64 text", ex);
    }
  }


  public static String encrypt( String plain, PrivateKey privateKey)
  throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
  UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException {
    Cipher cipher = Cipher.getInstance( TRANSFORMATION);
    cipher.init( Cipher.ENCRYPT_MODE, privateKey);
    // The private key encrypts here and decrypt takes the public key, so a text made by this
    // method opens only with the matching public key.
    return Base64.getEncoder().encodeToString( cipher.doFinal( plain.getBytes( "UTF-8")));
  }


  public static String decrypt( String encrypted, PublicKey publicKey)
  throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
  IllegalBlockSizeException, BadPaddingException {
    Cipher cipher = Cipher.getInstance( TRANSFORMATION);
    cipher.init( Cipher.DECRYPT_MODE, publicKey);
    // trim and the MIME decoder accept Base64 with surrounding whitespace or line breaks. A wrong
    // key or an altered text fails in doFinal with BadPaddingException.
    byte[] plain = cipher.doFinal( Base64.getMimeDecoder().decode( encrypted.trim()));
    return new String( plain, StandardCharsets.UTF_8);
  }


  private static byte[] read( File file) throws IOException {
    // Key files hold only ASCII Base64, so reading them as US-ASCII is enough; trim drops a
    // trailing newline.
    String text = new String( Files.readAllBytes( file.toPath()), StandardCharsets.US_ASCII);
    try {
      return Base64.getMimeDecoder().decode( text.trim());
    } catch ( IllegalArgumentException ex) {
      throw new IOException( "Key file " + file.getAbsolutePath() + " holds no Base64 text", ex);
    }
  }


  private static void write( File file, byte[] encoded) throws IOException {
    // The parent is taken from the absolute file so that a bare file name still has a directory.
    // If a directory cannot be made, Files.write throws.
    if ( file.getAbsoluteFile().getParentFile() != null) {
      file.getAbsoluteFile().getParentFile().mkdirs();
    }
    // The MIME encoder breaks lines every 76 characters, which read accepts back.
    Files.write( file.toPath(), Base64.getMimeEncoder().encodeToString( encoded).getBytes( StandardCharsets.US_ASCII));
  }
}
