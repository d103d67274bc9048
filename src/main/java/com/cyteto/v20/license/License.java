/*
 * XStream-mapped license root pairing a LicenseContent with a hash string. validHash serialises
 * the content to XML with its toString and passes that XML, the hash and the public key from
 * LicenseManager to LicenseCryptoManager.checkLicense. The content's XML must therefore match what
 * was signed. toString gives the full license XML including the hash.
 */
package com.cyteto.v20.license;

import com.cyteto.v20.util.xml.XStreamUtils;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

/**
 * POJO for XStream parsing of BSM license xml file.
 *
 */
@XStreamAlias("License")
public class License {

    @XStreamAlias( "Hash")
    private String hash;

    @XStreamAlias( "Content")
    private LicenseContent content;

    public License( String hash, LicenseContent content) {
        this.hash = hash;
        this.content = content;
    }

    public LicenseContent getContent() {
        return content;
    }

    public boolean validHash() {
        try {
            return LicenseCryptoManager.checkLicense(
                    content.toString(),
                    hash,
                    LicenseManager.getPublicKey() );
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            // Key errors count as an invalid license instead of being thrown.
            return false;
        }
    }

    @Override
    public String toString() {
        XStream xstream = XStreamUtils.createXStream();
        // All three classes are registered so their XStream aliases are used in the output.
        xstream.autodetectAnnotations( true );
        xstream.processAnnotations( License.class );
        xstream.processAnnotations( LicenseContent.class );
        xstream.processAnnotations( LicenseEntry.class );
        return xstream.toXML( this );
    }

}
