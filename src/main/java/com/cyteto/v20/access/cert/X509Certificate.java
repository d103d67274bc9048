package com.cyteto.v20.access.cert;

import java.io.IOException;
import java.io.StringWriter;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;

import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

/**
 * An x.509 certificate together with its private key, as cached by X509CertificateProvider.
 */
public class X509Certificate {

    private final PrivateKey privateKey;
    private final java.security.cert.X509Certificate certificate;


    public X509Certificate ( PrivateKey privateKey, java.security.cert.X509Certificate certificate ) {
        this.privateKey = privateKey;
        this.certificate = certificate;
    }


    public java.security.cert.X509Certificate getCertificate () {
        return certificate;
    }


    public PrivateKey getPrivateKey () {
        return privateKey;
    }


    /** The certificate as PEM text ("CERTIFICATE"), as read back by textToCertificate. */
    public String getCertificateString () throws IOException {
        try {
            return toPem ( "CERTIFICATE", certificate.getEncoded () );
        } catch ( CertificateEncodingException ex ) {
            throw new IOException ( "Cannot encode x.509 certificate", ex );
        }
    }


    /** The private key as PEM text of its PKCS#8 form ("PRIVATE KEY"). */
    public String getPrivateKeyString () throws IOException {
        return toPem ( "PRIVATE KEY", privateKey.getEncoded () );
    }


    private static String toPem ( String type, byte[] content ) throws IOException {
        StringWriter out = new StringWriter ();
        try ( PemWriter writer = new PemWriter ( out ) ) {
            writer.writeObject ( new PemObject ( type, content ) );
        }
        return out.toString ();
    }

}
