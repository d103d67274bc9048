/*
 * Logs a user in automatically from a signed logon-ticket cookie and never answers password
 * logins. autoLogin passes each cookie of that name through decode and then verify, which parses
 * the ticket fields and checks the validity window before checkSignature tests the PKCS#7
 * signature against the keys from getTrustedKeys. A ticket that passes yields a login, which the
 * access manager then looks up in the requested client. The trusted keys are read from the
 * keystore once and kept in trustedKeys until reload clears them; both methods lock the instance,
 * so a reload never interleaves with loading.
 */
package com.cyteto.v20.access.authentication.plugins;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.authentication.AuthenticationPlugin;
import com.cyteto.v20.access.authentication.AuthenticationPluginConfig;
import com.cyteto.v20.access.authentication.AutoLogin;
import com.cyteto.v20.access.authentication.impl.SimpleAutoLogin;
import com.cyteto.v20.access.password.PasswordManager;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.crypt.EncryptionManager;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.pkcs.SignerInfo;

/**
 * Single sign-on with the logon ticket of an SAP NetWeaver system (cookie MYSAPSSO2). The ticket
 * is accepted only if its PKCS#7 signature verifies with a certificate of the configured keystore
 * and it has not expired; its user is then looked up by login.
 */
public class NetWeaverAuthentication
  implements AuthenticationPlugin {


  public static final String COOKIE_NAME = "MYSAPSSO2";

  /**
   * Field ids of the ticket's field list as read by verify; fields with any other id are stepped
   * over by their length.
   */
  private static final int FIELD_USER = 0x01;
  private static final int FIELD_CREATED = 0x04;
  private static final int FIELD_VALID_HOURS = 0x05;
  private static final int FIELD_VALID_MINUTES = 0x0A;
  private static final int FIELD_SIGNATURE = 0xFF;


  private final AuthenticationPluginConfig config;
  private final AccessManager accessManager;
  private final EncryptionManager encryptionManager;

  /**
   * Keys loaded lazily by getTrustedKeys; null means not loaded yet, which reload restores so the
   * keystore is read again on next use.
   */
  private List<PublicKey> trustedKeys;


  public NetWeaverAuthentication( AuthenticationPluginConfig config, AccessManager accessManager, EncryptionManager encryptionManager ) {
    this.config = config;
    this.accessManager = accessManager;
    this.encryptionManager = encryptionManager;
  }


  @Override
  public User findUser( String login, String password, String clientId, boolean loginCaseSensitive ) {
    // Password logins are never answered here; this plugin authenticates only through autoLogin.
    return null;
  }


  @Override
  public synchronized void reload() {
    trustedKeys = null;
  }


  @Override
  public boolean getAutoLoginSupported() {
    return true;
  }


  @Override
  public AutoLogin autoLogin( HttpServletRequest request, String clientId ) {
    Cookie[] cookies = request.getCookies();
    // The null check covers requests without any cookie. Every cookie with the ticket name is
    // tried in order, and the first one that verifies and maps to a known user wins.
    for( int i = 0; cookies != null && i < cookies.length; i++ ) {
      if( !COOKIE_NAME.equals( cookies[i].getName() ) ) {
        continue;
      }
      try {
        // The current time is passed in, so the whole validity check compares against one fixed
        // instant.
        String login = verify( decode( cookies[i].getValue() ), new Date() );
        if( login != null ) {
          // A ticket for a login unknown in this client gives no auto login, and the loop goes on
          // to any further ticket cookie.
          User user = accessManager.findUserByLogin( login, clientId, PasswordManager.isLoginCaseSensitive() );
          if( user != null ) {
            return new SimpleAutoLogin( user, config.getSkipLogin() );
          }
        }
      }
      catch( Exception ex ) {
        // Decoding, parsing and signature errors are logged per cookie instead of failing the
        // request, so one bad cookie never blocks the remaining ones.
        BsmLogger.log( "Invalid SAP logon ticket in authentication plugin '" + config.getName() + "'", ex );
      }
    }
    return null;
  }


  /**
   * The cookie holds the ticket in Base64 with '!' for '+', URL-encoded.
   */
  private static byte[] decode( String cookieValue ) throws Exception {
    // URL decoding turns a literal '+' into a space, so the ticket carries '!' instead, and it is
    // swapped back only after decoding.
    String text = URLDecoder.decode( cookieValue, "ISO-8859-1" ).replace( '!', '+' );
    // The MIME decoder skips characters outside the Base64 alphabet, such as line breaks, instead
    // of throwing.
    return Base64.getMimeDecoder().decode( text );
  }


  /**
   * Checks signature and validity of the ticket and returns its user, or null if it is not
   * acceptable. Layout: version (1 byte), code page (4 ASCII digits), then fields of id (1 byte),
   * length (2 bytes) and data; the signature field comes last and covers all bytes before it.
   */
  private String verify( byte[] ticket, Date now ) throws Exception {
    // Five bytes are needed for the version byte and the four code-page digits before any field
    // can follow.
    if( ticket.length < 5 ) {
      return null;
    }
    // Bytes 1 to 4 hold the code page as ASCII digits; it decides how the user and date texts are
    // decoded.
    Charset charset = charsetOf( new String( ticket, 1, 4, StandardCharsets.US_ASCII ) );
    String user = null;
    Date created = null;
    long validMillis = 0;
    byte[] signature = null;
    int signedLength = -1;

    int pos = 5;
    // A field header takes three bytes, so leftover bytes shorter than that end the loop.
    while( pos + 3 <= ticket.length ) {
      int id = ticket[pos] & 0xFF;
      // Big-endian length; for example, bytes 0x01 0x2C give 256 + 44 = 300.
      int length = ( ( ticket[pos + 1] & 0xFF ) << 8 ) | ( ticket[pos + 2] & 0xFF );
      // A length that runs past the end of the ticket rejects the whole ticket.
      if( pos + 3 + length > ticket.length ) {
        return null;
      }
      byte[] data = Arrays.copyOfRange( ticket, pos + 3, pos + 3 + length );
      if( id == FIELD_USER ) {
        user = new String( data, charset ).trim();
      }
      else if( id == FIELD_CREATED ) {
        // The creation time is a year-to-minute digit text read as UTC; a parse error throws, and
        // autoLogin logs it.
        SimpleDateFormat format = new SimpleDateFormat( "yyyyMMddHHmm" );
        format.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
        created = format.parse( new String( data, charset ).trim() );
      }
      else if( id == FIELD_VALID_HOURS && length == 4 ) {
        validMillis += ByteBuffer.wrap( data ).getInt() * 3600_000L;
      }
      else if( id == FIELD_VALID_MINUTES && length == 4 ) {
        validMillis += ByteBuffer.wrap( data ).getInt() * 60_000L;
      }
      else if( id == FIELD_SIGNATURE ) {
        signature = data;
        // The header offset of the signature field is the length of the signed prefix. All bytes
        // from the version byte up to this field are covered, and any bytes after it are never
        // read.
        signedLength = pos;
        break;
      }
      pos += 3 + length;
    }

    // A ticket without a non-empty user, a creation time or a signature is refused without
    // checking the signature.
    if( user == null || user.isEmpty() || created == null || signature == null ) {
      return null;
    }
    // The ticket is valid from creation up to creation plus the summed validity. With no validity
    // field, validMillis stays 0, so any instant after creation is refused.
    if( now.before( created ) || now.getTime() > created.getTime() + validMillis ) {
      return null;
    }
    // The signature check runs last, after the cheaper field and time checks.
    return checkSignature( Arrays.copyOfRange( ticket, 0, signedLength ), signature ) ? user : null;
  }


  private static Charset charsetOf( String codePage ) {
    if( "4102".equals( codePage ) ) {
      return StandardCharsets.UTF_16BE;
    }
    if( "4103".equals( codePage ) ) {
      return StandardCharsets.UTF_16LE;
    }
    if( "4110".equals( codePage ) ) {
      return StandardCharsets.UTF_8;
    }
    // Any code page other than the three above falls back to ISO-8859-1.
    return StandardCharsets.ISO_8859_1;
  }


  /**
   * True if one signer of the PKCS#7 structure signed the content with a trusted key.
   */
  private boolean checkSignature( byte[] content, byte[] pkcs7 ) throws Exception {
    // The signature field holds a DER ContentInfo wrapping SignedData. The ticket prefix is
    // verified as separately supplied content.
    ContentInfo contentInfo = ContentInfo.getInstance( ASN1Primitive.fromByteArray( pkcs7 ) );
    SignedData signedData = SignedData.getInstance( contentInfo.getContent() );
    for( ASN1Encodable encodable : signedData.getSignerInfos() ) {
      SignerInfo signer = SignerInfo.getInstance( encodable );
      String digestName = digestName( signer.getDigestAlgorithm().getAlgorithm().getId() );
      String keyName = keyName( signer.getDigestEncryptionAlgorithm().getAlgorithm().getId() );
      // A signer whose digest or key algorithm is not mapped below is skipped rather than failing
      // the whole check.
      if( digestName == null || keyName == null ) {
        continue;
      }
      byte[] signedBytes = content;
      ASN1Set attributes = signer.getAuthenticatedAttributes();
      // With signed attributes, the signature covers their DER encoding instead of the content.
      // The content is then bound only through the messageDigest attribute, which must equal the
      // digest computed here.
      if( attributes != null ) {
        byte[] digest = MessageDigest.getInstance( digestName ).digest( content );
        if( !MessageDigest.isEqual( digest, messageDigest( attributes ) ) ) {
          continue;
        }
        signedBytes = attributes.getEncoded( ASN1Encoding.DER );
      }
      // Builds the JCA algorithm name; for example, SHA-256 and RSA give SHA256withRSA.
      String algorithm = digestName.replace( "-", "" ) + "with" + keyName;
      for( PublicKey key : getTrustedKeys() ) {
        // Only keys of the signer's key algorithm are tried, and any single one that verifies is
        // enough.
        if( !keyName.equals( key.getAlgorithm() ) ) {
          continue;
        }
        Signature verifier = Signature.getInstance( algorithm );
        verifier.initVerify( key );
        verifier.update( signedBytes );
        if( verifier.verify( signer.getEncryptedDigest().getOctets() ) ) {
          return true;
        }
      }
    }
    return false;
  }


  private static byte[] messageDigest( ASN1Set attributes ) {
    for( ASN1Encodable encodable : attributes ) {
      Attribute attribute = Attribute.getInstance( encodable );
      if( PKCSObjectIdentifiers.pkcs_9_at_messageDigest.equals( attribute.getAttrType() ) ) {
        return ASN1OctetString.getInstance( attribute.getAttrValues().getObjectAt( 0 ) ).getOctets();
      }
    }
    // An absent messageDigest attribute yields an empty array, which never equals a computed
    // digest, so such a signer is skipped.
    return new byte[0];
  }


  /**
   * Maps digest OIDs to JCA names; null for any other OID marks the signer as unsupported.
   */
  private static String digestName( String oid ) {
    switch( oid ) {
      case "1.3.14.3.2.26": return "SHA-1";
      case "2.16.840.1.101.3.4.2.1": return "SHA-256";
      case "2.16.840.1.101.3.4.2.2": return "SHA-384";
      case "2.16.840.1.101.3.4.2.3": return "SHA-512";
      default: return null;
    }
  }


  private static String keyName( String oid ) {
    // Matching is by OID arc prefix, so every signature algorithm under these arcs counts as DSA
    // or RSA; the digest part comes from digestName.
    if( oid.startsWith( "1.2.840.10040.4." ) ) {
      return "DSA";
    }
    if( oid.startsWith( "1.2.840.113549.1.1." ) ) {
      return "RSA";
    }
    return null;
  }


  /**
   * The public keys of all certificates in the configured keystore (its password may be stored
   * encrypted). Without a keystore no ticket is trusted.
   */
  private synchronized List<PublicKey> getTrustedKeys() throws Exception {
    if( trustedKeys == null ) {
      // Without a keystore an empty list is returned and nothing is cached, so the setting is
      // checked again on every call.
      if( config.getKeystore() == null ) {
        return Collections.emptyList();
      }
      // The stored password goes through the encryption manager first; a null result loads the
      // keystore with no password.
      String password = encryptionManager.decrypt( config.getKeystorePassword() );
      KeyStore keyStore = KeyStore.getInstance( KeyStore.getDefaultType() );
      try( InputStream in = new FileInputStream( config.getKeystore() ) ) {
        keyStore.load( in, password == null ? null : password.toCharArray() );
      }
      List<PublicKey> keys = new ArrayList<>();
      for( String alias : Collections.list( keyStore.aliases() ) ) {
        Certificate certificate = keyStore.getCertificate( alias );
        // Aliases without a certificate, such as secret-key entries, add no key.
        if( certificate != null ) {
          keys.add( certificate.getPublicKey() );
        }
      }
      // The field is set only after every alias has been read, so an exception leaves it null and
      // the next call retries the load.
      trustedKeys = keys;
    }
    return trustedKeys;
  }


  @Override
  public void loginSuccessful( Application application, User user, GuiRuntime guiRuntime ) {
  }


  @Override
  public void clearAutoLogin( HttpServletResponse response, String clientId ) {
    // the ticket belongs to the SAP system and is not removed here
  }


  @Override
  public boolean getSupportClearAutoLogin() {
    return false;
  }

}
