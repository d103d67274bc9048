/*
 * Produces and checks license signatures by hashing the trimmed license text with SHA-256 and
 * encrypting the hex hash with an RSA private key. Checking decrypts with the public key and
 * compares the result with a fresh hash. Keys are RSA pairs stored in two files whose paths come
 * from system properties, with defaults under the user's home directory; RSAUtils can also
 * generate them, load them as a pair or convert the public key to and from a string. The
 * no-argument createLicense and loadKeyPair need both default key files to exist, while
 * checkLicense needs only a PublicKey.
 */
package com.cyteto.v20.license;

import com.cyteto.v20.J;
import com.cyteto.v20.crypt.asymmetric.RSAUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.codec.digest.DigestUtils;

public class LicenseCryptoManager {

    /**
     * Bit length passed to RSAUtils.generateKeyPair.
     */
    private static final int KEY_LENGTH = 2048;

    /**
     * Creates a signed license from the given xml string.
     *
     * @param licenseSource xml with the license info
     */
    public static String createLicense( String licenseSource )
                throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
                IllegalBlockSizeException, BadPaddingException,
                InvalidKeySpecException, IOException {

        // Loads both keys although only the private one signs, so a missing public key file also
        // fails here.
        KeyPair keyPair = loadKeyPair();
        return createLicense( licenseSource, keyPair );

    }

    /**
     * Creates a signed license from the given xml string and a given key pair.
     *
     * @param licenseSource xml with the license info
     * @param keyPair key pair
     */
    public static String createLicense( String licenseSource, KeyPair keyPair )
                throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
                IllegalBlockSizeException, BadPaddingException,
                InvalidKeySpecException, IOException {

        // Returns only the encrypted hash, not the license text. License keeps the two side by
        // side as hash and content.
        return encryptHash( licenseSource, keyPair.getPrivate() );

    }


    public static File getPrivateKeyFile() {
        String userHome = System.getProperty( "user.home" );
        // A system property overrides the default location under the user's home directory.
        String fileName =
                System.getProperty(
                        "projectile.license.privateKeyFile",
                        userHome + "/.projectile/license/key.priv" );
        return new File( fileName );
    }

    public static File getPublicKeyFile() {
        String userHome = System.getProperty( "user.home" );
        String fileName =
                System.getProperty(
                        "projectile.license.publicKeyFile",
                        userHome + "/.projectile/license/key.pub" );
        return new File( fileName );
    }

    private static PrivateKey loadPrivateKey()
                throws NoSuchAlgorithmException, InvalidKeySpecException, IOException {

        File file = getPrivateKeyFile();
        return loadPrivateKey( file );

    }

    private static PrivateKey loadPrivateKey( File file )
                throws NoSuchAlgorithmException, InvalidKeySpecException, IOException {

        // The explicit check raises a FileNotFoundException naming the absolute path.
        if ( !file.exists() ) {
            throw new FileNotFoundException( file.getAbsolutePath() );
        }
        else {
            return RSAUtils.loadPrivateFromFile( file );
        }

    }

    private static PublicKey loadPublicKey()
                throws NoSuchAlgorithmException, InvalidKeySpecException, IOException {

        File file = getPublicKeyFile();
        return loadPublicKey( file );

    }

    private static PublicKey loadPublicKey( File file )
                throws NoSuchAlgorithmException, InvalidKeySpecException, IOException {

        if ( !file.exists() ) {
            throw new FileNotFoundException( file.getAbsolutePath() );
        }
        else {
            return RSAUtils.loadPublicFromFile( file );
        }

    }

    public static KeyPair loadKeyPair()
            throws NoSuchAlgorithmException, InvalidKeySpecException, IOException {
        // The private key is loaded first, so when both files are missing the error names the
        // private key file.
        PrivateKey privateKey = loadPrivateKey();
        PublicKey publicKey = loadPublicKey();
        // KeyPair takes the public key first.
        return new KeyPair( publicKey, privateKey );
    }

    public static KeyPair loadKeyPair( File privateKeyFile, File publicKeyFile )
            throws NoSuchAlgorithmException, InvalidKeySpecException, IOException {
        PrivateKey privateKey = loadPrivateKey( privateKeyFile );
        PublicKey publicKey = loadPublicKey( publicKeyFile );
        return new KeyPair( publicKey, privateKey );
    }

    /**
     * Verifies a license.
     *
     * @param license license as xml string
     * @param encryptedHash hash value (encrypted)
     * @param publicKey public key
     * @return true if license is valid
     */
    public static boolean checkLicense(
            String license,
            String encryptedHash,
            PublicKey publicKey ) {

        // Any failure, such as an unreadable hash, a wrong key or a null license, yields false
        // instead of throwing.
        try {

            String hashCodeSent =
                    RSAUtils.decrypt( encryptedHash, publicKey );

            // Trimmed the same way as in encryptHash, so whitespace around the XML does not change
            // the result.
            String hashCodeComputed =
                    sha256( license.trim() );

            return J.equal( hashCodeSent, hashCodeComputed );
        }
        catch ( Exception ex ) {
            return false;
        }

    }

    public static void createKeyPair()
            throws NoSuchAlgorithmException, IOException {

        createKeyPair(
                getPrivateKeyFile(),
                getPublicKeyFile() );

    }

    public static void createKeyPair( File privateKeyFile, File publicKeyFile )
                throws NoSuchAlgorithmException, IOException {

        // A new pair no longer verifies signatures made with the previous private key.
        KeyPair keyPair = RSAUtils.generateKeyPair( KEY_LENGTH );
        RSAUtils.writeToFiles( keyPair, privateKeyFile, publicKeyFile );

    }

    private static String encryptHash( String license, PrivateKey privateKey )
                throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
                UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException {

        String hashCode = sha256( license.trim() );
        // The hex digest string itself is encrypted, so verification compares two 64-character hex
        // strings.
        return RSAUtils.encrypt( hashCode, privateKey );

    }

    /**
     * Creates SHA-256 Hex-hash of given data.
     *
     * @param data data
     * @return SHA-256 Hex-hash
     */
    private static String sha256( String data ) {
        // Null is hashed as empty text.
        if ( data == null ) {
            data = "";
        }
        // Commons Codec encodes the string as UTF-8 and returns the digest as lowercase hex.
        return DigestUtils.sha256Hex( data );
    }


    public static String getPublicKeyAsString( PublicKey publicKey )
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        // getPublicKeyFromString turns this string back into a key.
        return RSAUtils.toString( publicKey );
    }

    public static PublicKey getPublicKeyFromString( String publicKeyString )
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        return RSAUtils.fromPublicKeyString( publicKeyString );
    }

}
