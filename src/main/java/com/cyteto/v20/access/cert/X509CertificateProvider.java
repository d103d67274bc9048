/*
 * Supplies X.509 certificates with private keys by alias, backed by a process-wide in-memory map
 * and by PEM files under CERT_FOLDER. The static getCertificate entry points build a short-lived
 * provider that holds the alias and the fixed subject. loadCertificate then tries the map, then
 * the alias's .key and .pem files, and can also generate a new certificate. Any certificate found
 * outside the map is written back to both files and put in the map by cacheCertificate. The whole
 * lookup runs under the map's lock, so requests for any aliases are served one at a time.
 * textToCertificate can also be used on its own to turn PEM strings into a certificate.
 */
package com.cyteto.v20.access.cert;

import com.cyteto.v20.application.BsmLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;

public class X509CertificateProvider {

    /**
     * The alias is both the map key and the base name of the .pem and .key files.
     */
    private final String alias;
    private final String subject;


    /**
     * Subject handed to the certificate factory when a new certificate has to be generated; every
     * provider built by getCertificate uses it.
     */
    private final static String DISTINGUISHED_NAME = "CN=Projectile,O=Example Org,L=Sample City,C=DE";
    
    /**
     * A relative path, so the files are resolved against the process's working directory.
     */
    public final static String CERT_FOLDER = "data/cert/x509";
    
    

    private X509CertificateProvider ( String alias, String subject ) {
        this.alias = alias;
        this.subject = subject;
    }
    
    
    /** Convenience method to get application specific certificate */
    public static X509Certificate getCertificate ( String alias )
        throws CertificateException {
        
        // Generation is switched on, so a missing or expired certificate is replaced rather than
        // coming back as null.
        return getCertificate ( alias, true );
        
    }


    public static X509Certificate getCertificate ( String alias, boolean shouldGenerate )
        throws CertificateException {
        X509CertificateProvider provider = new X509CertificateProvider( alias, DISTINGUISHED_NAME );
        // With shouldGenerate false, null comes back when neither the map nor the files hold an
        // unexpired certificate.
        return provider.loadCertificate ( shouldGenerate );
        
    }

    
    /**
     * Looks only at the .pem file: it returns null when that file is absent even if the map holds
     * the alias, and it never checks the .key file.
     */
    public static File getCertificateFile ( String alias ) {
        File file = new File ( CERT_FOLDER + "/" + alias + ".pem" );
        if ( file.exists() ) {
            return file;
        }
        return null;
    }
    
    
    /** Returns certificate.
     *      - First, it looks for a certificate in the map.
     *          - If Valid: return
     *          - If invalid: discard it
     *      - If not found or discarded, look for files
     *          - If exists: load files
     *              - If invalid: discard loaded certificate
     *          - If not exists: create certificate
     *      - Place new valid certificate in cache and return    
     *      
     *      If shouldGenerate = false it will not generate a new one if not found on disk
     */
    private X509Certificate loadCertificate ( boolean shouldGenerate )
            throws CertificateException {
            
            X509Certificate cert;
            // Lookup, load, generation and write-back all run under the map's lock, so two callers
            // for the same alias cannot both generate and write files.
            synchronized ( HOLDER.CACHE ) {
            
                // Check if exists in cache
                cert = HOLDER.CACHE.get ( alias );
                
                // If exists, check if valid
                if ( ! X509Utils.isCertificateValid ( cert ) ) {
                    // An expired entry counts as a miss; isCertificateValid also returns false for
                    // null, so a missing entry takes the same path.
                    cert = null;
                }
                
                
                boolean shouldCache = false;
                if ( cert == null ) {

                    // not found in cache or invalid. Load from file
                    cert = loadCertificateFromFiles ();

                    // A file pair that failed to parse, or that has expired, is dropped here,
                    // which lets generation replace it.
                    if ( ! X509Utils.isCertificateValid ( cert ) ) {
                        cert = null;
                    }

                    // If no certificate exists, generate a new one
                    if ( cert == null ) {
                        
                        if ( shouldGenerate ) {
                            cert = X509CertificateFactory.getInstance ( subject ).generateCertificate ();
                        }                        
                        
                        
                    }
                    
                    // Set on every miss, so even a certificate just loaded from disk is rewritten
                    // to its files and put in the map; a null result is skipped below.
                    shouldCache = true;

                }


                if ( shouldCache ) {
                    if ( cert != null ) {
                        try {
                            // cacheCertificate takes the same lock again; Java monitors are
                            // reentrant, so this thread does not block itself.
                            cacheCertificate ( cert );
                        } catch ( IOException ex ) {
                            // A failed write is only logged. The certificate is still returned but
                            // is not in the map, so the next call repeats the load or generation.
                            BsmLogger.log ( "An error occurred during caching of certificate:", ex );
                        }
                    }
                }

                
            }
            
            return cert;

    }
        

    
    
    /**
     * Writes the .pem file and then the .key file, replacing existing ones. Only after both writes
     * succeed is the certificate put in the map.
     */
    private void cacheCertificate ( X509Certificate cert )
            throws IOException {

        File directory = new File ( CERT_FOLDER );
        if ( !directory.exists() ) {
            if ( !directory.mkdirs() ) {
                throw new IOException ( "Could not create caching directory during x.509 certificate generation." );
            }
        }

        File file = new File ( CERT_FOLDER + "/" + alias + ".pem" );
        if ( file.exists() ) {
            // An existing file that cannot be deleted aborts caching with an IOException before
            // anything new is written to it.
            if ( ! file.delete() ) {
                throw new IOException ( "An error occurred during x.509 certificate file caching." );
            }
        }
        try ( Writer out = new OutputStreamWriter ( new FileOutputStream ( file ), StandardCharsets.UTF_8 ) ) {
            out.write ( cert.getCertificateString () );
        }

        file = new File ( CERT_FOLDER + "/" + alias + ".key" );
        if ( file.exists() ) {
            if ( ! file.delete() ) {
                throw new IOException ( "An error occurred during x.509 private key file caching." );
            }
        }
        try ( Writer out = new OutputStreamWriter ( new FileOutputStream ( file ), StandardCharsets.UTF_8 ) ) {
            out.write ( cert.getPrivateKeyString () );
        }

        synchronized ( HOLDER.CACHE ) {
            HOLDER.CACHE.put ( alias, cert );
        }

    }



    /** Returns a x.509 certificate from the specified private key and certificate text strings */
    public static X509Certificate textToCertificate ( String privateKey, String certificate )
            throws CertificateException {

        // Either string being null gives null rather than an exception.
        if ( privateKey == null || certificate == null ) return null;

        PrivateKey key = null;
        java.security.cert.X509Certificate cert = null;

        try ( Reader in = new StringReader ( privateKey ) ) {

            PemReader reader = new PemReader ( in );
            // Only the first PEM block of the key text is read, and its bytes are taken as an
            // unencrypted PKCS#8 key.
            PemObject obj = reader.readPemObject ();

            PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec ( obj.getContent () );

            // Only RSA is accepted; key bytes that RSA cannot decode raise InvalidKeySpecException
            // and so a CertificateException.
            KeyFactory factory = KeyFactory.getInstance ( "RSA" );
            key = factory.generatePrivate ( spec );

        }
        catch ( IOException | NoSuchAlgorithmException ex ) {
        }
        catch ( InvalidKeySpecException ex ) {
            // Only a malformed key throws. A read error or a missing algorithm leaves key null,
            // and the method then returns null at the end.
            throw new CertificateException ( "Invalid private key", ex );
        }


        try ( InputStream in = IOUtils.toInputStream ( certificate ) ) {
            CertificateFactory factory = CertificateFactory.getInstance ( "X.509" );
            // Errors while parsing the certificate text are swallowed and leave cert null.
            cert = ( java.security.cert.X509Certificate ) factory.generateCertificate ( in );
        }
        catch ( IOException | CertificateException ex ) {
        }


        // Null here means one of the two parts could not be read or parsed, so callers such as
        // loadCertificateFromFiles just see null.
        if ( key == null || cert == null ) return null;

        return new X509Certificate ( key, cert );
    }
    
    
    
    
    
    
    
    private X509Certificate loadCertificateFromFiles ()
    {
        File keyFile = new File (  CERT_FOLDER + "/" + alias + ".key" );
        File certFile = new File ( CERT_FOLDER + "/" + alias + ".pem" );
        
        // Both files must exist. With only one of them present the alias counts as not on disk,
        // and it may be generated again.
        if ( keyFile.exists () && certFile.exists () ) {
            String keyString = null;
            String certString = null;
            try (
                    InputStream kIn = new FileInputStream ( keyFile );
                    InputStream cIn = new FileInputStream ( certFile );
                    ) {
                // If either read fails, the string left null makes textToCertificate return null.
                keyString = IOUtils.toString ( kIn, StandardCharsets.ISO_8859_1.name () );
                certString = IOUtils.toString ( cIn, StandardCharsets.ISO_8859_1.name () );
            } catch ( IOException ex ) {
                BsmLogger.log ( ex );
            }
            X509Certificate cert = null;
            try {
                cert = textToCertificate ( keyString, certString );
            } catch ( CertificateException ex ) {
                // A malformed key is logged and then handled like a missing file pair.
                BsmLogger.log ( ex );
            }
            return cert;
        }
        
        return null;
    }
    

    
    
    /**
     * Holder class: the map is created on first use, and the same instance is shared by every
     * provider and alias.
     */
    private static final class HOLDER {
        
        static final Map<String, X509Certificate> CACHE = new HashMap<> ();
        
    }
    
    

    
    
    
}
