/*
 * Creates an RSA key pair and a self-signed certificate for the subject given to getInstance.
 * generateCertificate builds the to-be-signed part with the issuer equal to the subject and signs
 * its DER encoding with the new private key. It then wraps the TBS part, algorithm and signature
 * into a DER sequence, parses that back through the JDK certificate factory, and returns the
 * result with the private key. Every call makes a new key pair and serial; the factory holds only
 * the subject.
 */
package com.cyteto.v20.access.cert;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;

/**
 * Generates self-signed x.509 certificates (RSA 2048, SHA256withRSA) for one subject, valid from
 * now for VALIDITY_DAYS days.
 */
public class X509CertificateFactory {

    private static final int KEY_LENGTH = 2048;

    /**
     * 730 days come to 730 × 86,400,000 = 63,072,000,000 ms past the start date.
     */
    private static final long VALIDITY_DAYS = 730;

    private static final SecureRandom RANDOM = new SecureRandom ();

    private final String subject;


    /**
     * The constructor is private, so instances come only from getInstance.
     */
    private X509CertificateFactory ( String subject ) {
        this.subject = subject;
    }


    /** @param subject distinguished name, e.g. "CN=Name,O=Org,C=DE" */
    public static X509CertificateFactory getInstance ( String subject ) {
        return new X509CertificateFactory ( subject );
    }


    /** A new key pair and a certificate for it, issued and signed by the subject itself. */
    public X509Certificate generateCertificate () throws CertificateException {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance ( "RSA" );
            generator.initialize ( KEY_LENGTH, RANDOM );
            KeyPair keyPair = generator.generateKeyPair ();

            AlgorithmIdentifier signatureAlgorithm =
                new AlgorithmIdentifier ( PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE );
            X500Name name = new X500Name ( subject );
            long now = System.currentTimeMillis ();

            V3TBSCertificateGenerator tbsGenerator = new V3TBSCertificateGenerator ();
            // A 64-bit random value plus one lies between 1 and 2^64, so the serial is never zero
            // or negative.
            tbsGenerator.setSerialNumber ( new ASN1Integer ( new BigInteger ( 64, RANDOM ).add ( BigInteger.ONE ) ) );
            tbsGenerator.setIssuer ( name );
            tbsGenerator.setSubject ( name );
            tbsGenerator.setStartDate ( new Time ( new Date ( now ) ) );
            tbsGenerator.setEndDate ( new Time ( new Date ( now + TimeUnit.DAYS.toMillis ( VALIDITY_DAYS ) ) ) );
            // The same algorithm identifier goes into the TBS part and the outer certificate,
            // since X.509 requires the two to match.
            tbsGenerator.setSignature ( signatureAlgorithm );
            tbsGenerator.setSubjectPublicKeyInfo ( SubjectPublicKeyInfo.getInstance ( keyPair.getPublic ().getEncoded () ) );
            TBSCertificate tbs = tbsGenerator.generateTBSCertificate ();

            Signature signature = Signature.getInstance ( "SHA256withRSA" );
            signature.initSign ( keyPair.getPrivate () );
            // The signature covers exactly the DER bytes of the TBS part that is embedded below.
            signature.update ( tbs.getEncoded ( ASN1Encoding.DER ) );

            ASN1EncodableVector certificate = new ASN1EncodableVector ();
            certificate.add ( tbs );
            certificate.add ( signatureAlgorithm );
            certificate.add ( new DERBitString ( signature.sign () ) );
            byte[] encoded = new DERSequence ( certificate ).getEncoded ( ASN1Encoding.DER );

            // Parsing the encoded bytes back yields a JDK certificate, and it fails if the
            // structure is malformed.
            CertificateFactory factory = CertificateFactory.getInstance ( "X.509" );
            java.security.cert.X509Certificate cert = ( java.security.cert.X509Certificate )
                factory.generateCertificate ( new ByteArrayInputStream ( encoded ) );
            return new X509Certificate ( keyPair.getPrivate (), cert );
        } catch ( GeneralSecurityException | IOException | IllegalArgumentException ex ) {
            // CertificateException is itself a GeneralSecurityException, so it is rethrown
            // unchanged rather than wrapped a second time.
            if ( ex instanceof CertificateException ) {
                throw ( CertificateException ) ex;
            }
            throw new CertificateException ( "Cannot generate x.509 certificate for " + subject, ex );
        }
    }

}
