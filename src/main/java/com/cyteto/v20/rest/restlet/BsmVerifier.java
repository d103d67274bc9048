/*
 * Decides for each REST request whether its caller is authenticated, in a fixed order. First comes
 * the switch named by a system property, then optional mutual-TLS certificate validation, then a
 * JWT from a cookie, the Authorization header or a Bearer challenge, and last a login and password
 * checked by the PasswordManager. A successful token or password check attaches a Restlet User to
 * the request's client info, which BsmResource later reads. Refusals return RESULT_MISSING, except
 * when a Bearer challenge or a password is rejected, which returns RESULT_INVALID.
 */
package com.cyteto.v20.rest.restlet;

import com.cyteto.resthelper.AppProperties;
import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.access.jwt.JWT;
import com.cyteto.v20.access.jwt.SecretPassword;
import com.cyteto.v20.access.password.PasswordManager;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.BsmProperties;
import com.cyteto.v20.application.LocalTime;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.log.Logger;
import com.cyteto.v20.rest.apps.RestappsFilter;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.ClientInfo;
import org.restlet.data.Header;
import org.restlet.security.User;
import org.restlet.security.Verifier;
import org.restlet.util.Series;


public class BsmVerifier implements Verifier {

	private static final Logger logger = BSM.getLogger( "rest" );

	/**
	 * Name of the system property that enables REST access; it is read on every verify call, and
	 * an unset property is read as "0".
	 */
	private String systemProperty;

	/**
	 * Server clock taken at construction; used both for token expiry and as the time passed to
	 * password logins.
	 */
	private LocalTime localTime = Server.getServer().getLocalTime();

	public BsmVerifier( String systemProperty ) {
		this.systemProperty = systemProperty;
	}

	private static final String getClientInfo( Request request ) {
		String result = "unidentifiable";
		if( request != null) {
			ClientInfo info = request.getClientInfo();
			if( info != null ) {
				result = info.getAgent() + " @ " + info.getAddress();
			}
		}
		return result;
	}

	public int verify( Request request, Response response ) {

		boolean enabled = Value.toBoolean( System.getProperty( systemProperty, "0" ) );
		if( !enabled ) {
			BsmLogger.logger.fatal( "REST access is disabled. To enable it, set system property "
					+ systemProperty + "=true" );
			return Verifier.RESULT_MISSING;
		}

		// A request that carries x-rest-application-id and an x-application-key equal to that
		// application's configured key skips the certificate check. If the lookup throws, mTLS
		// stays required.
		boolean useMtls = BsmProperties.getBoolean( "bsm.rest.mTlsEnabled", false );
		if( useMtls ) {
			try {
				Series<Header> headers = request.getHeaders();
				String applicationId = headers.getFirstValue( "x-rest-application-id" );
				String requestApplicationKey = headers.getFirstValue( "x-application-key" );
				if( applicationId != null && requestApplicationKey != null ) {
					final AppProperties appProperties = RestappsFilter.getAppProperties( applicationId );
					final String applicationKey = appProperties.getApplicationKey();
					if( requestApplicationKey.equals( applicationKey ) ) {
						useMtls = false;
					}
				}
			} catch( Exception ex ) {
				logger.log( "mTLS: Could not verify request for rest application id/key. Continuing while assuming that this is an external request...", ex );
			}
		}

		if( useMtls ) {
			Map<String, Object> attributes = request.getAttributes();
			// The certificate chain is looked up under the Restlet attribute first, then under the
			// javax and jakarta servlet attributes. Any other object type leaves the client
			// untrusted.
			Object obj = attributes.get( "org.restlet.https.clientCertificates" );
			if( obj == null ) {
				obj = attributes.get( "javax.servlet.request.X509Certificate" );
			}
			if( obj == null ) {
				obj = attributes.get( "jakarta.servlet.request.X509Certificate" );
			}

			boolean isClientTrusted = false;

			if( obj == null ) {
				logger.log( "mTLS: Client certificate is null. The client (" + getClientInfo( request ) + ") is untrusted." );
			} else if( obj instanceof X509Certificate[] ) {
				X509Certificate[] clientCertificates = (X509Certificate[]) obj;

				// replace ${name} and $name with system properties
				String truststorePath = BsmProperties.get( "bsm.rest.mTlsTruststoreFile", "" );
				// With system property app.dir set to /opt/app, "${app.dir}/trust.p12" becomes
				// "/opt/app/trust.p12"; an unknown property is replaced by nothing.
				Pattern pattern = Pattern.compile( "\\$\\{?([^{}$\\s]+)}?" );
				Matcher matcher = pattern.matcher( truststorePath );
				int lastMatchIndex = 0;
				StringBuilder replaced = new StringBuilder();
				Properties systemProperties = System.getProperties();
				while( matcher.find() ) {
					replaced.append( truststorePath.substring( lastMatchIndex, matcher.start() ) );
					String property = matcher.group( 1 );
					String variable = systemProperties.getProperty( property, "" );
					replaced.append( variable );
					lastMatchIndex = matcher.end();
				}
				replaced.append( truststorePath.substring( lastMatchIndex, truststorePath.length() ) );
				truststorePath = replaced.toString();

				File truststoreFile = new File( truststorePath );
				if( truststoreFile.exists() ) {
					try {
						try( FileInputStream is = new FileInputStream( truststoreFile ) ) {
							KeyStore truststore = KeyStore.getInstance( KeyStore.getDefaultType() );
							String truststorePassword = BsmProperties.get( "bsm.rest.mTlsTruststorePassword", "" );
							truststore.load( is, truststorePassword.toCharArray() );
							CertificateFactory certificateFactory = CertificateFactory.getInstance( "X.509" );
							CertPath certPath = certificateFactory.generateCertPath( Arrays.asList( clientCertificates ) );
							// PKIX validates the chain against the truststore's anchors with
							// revocation checking off. Any failure while loading or validating is
							// caught below and leaves the client untrusted.
							PKIXParameters parameters = new PKIXParameters( truststore );
							parameters.setRevocationEnabled( false );
							CertPathValidator.getInstance( "PKIX" ).validate( certPath, parameters );
							isClientTrusted = true;
						}
					} catch( Exception ex ) {
						logger.log( "mTLS: Could not verify client certificates due to an exception. The client (" + getClientInfo( request ) + ") is untrusted.", ex );
					}
				} else {
					logger.log( "mTLS: The truststore file does not exist: " + truststoreFile );
				}

			}

			if( !isClientTrusted ) {
				return Verifier.RESULT_MISSING;
			}
		}


		// The cookie token is preferred. The Authorization header is used only when J.isNull holds
		// for the cookie token, and only a header value starting with "Bearer " goes through
		// J.after.
		String cookieName = JWT.getCookieName();
		String token = RestletUtils.getTokenFromCookie( request, cookieName );

		if( J.isNull( token ) ) {
			token = RestletUtils.getTokenFromHeaders( request, "Authorization" );
			if( token != null && token.startsWith("Bearer ") ) {
				token = J.after( token, "Bearer ");
			}
		}

		ChallengeResponse challengeResponse = request.getChallengeResponse();
		// Without a challenge response, only the cookie or header token can authenticate, and a
		// missing or rejected token both give RESULT_MISSING.
		if( challengeResponse == null ) {
			if( J.notNull( token ) && checkToken( token, request ) ) {
				return Verifier.RESULT_VALID;
			}
			return Verifier.RESULT_MISSING;
		}


		// An explicit Bearer challenge decides the request: its raw value is the only token
		// checked, and a rejection returns RESULT_INVALID without trying a password.
		if( J.equal( "HTTP_Bearer", challengeResponse.getScheme().getName() ) ) {
			token = challengeResponse.getRawValue();
			if( checkToken( token, request ) ) {
				return Verifier.RESULT_VALID;
			}
			return Verifier.RESULT_INVALID;
		}


		// For other schemes, such as Basic, a valid cookie or header token still wins before the
		// password is looked at.
		if( J.notNull( token ) && checkToken( token, request ) ) {
			return Verifier.RESULT_VALID;
		}


		String login = challengeResponse.getIdentifier();
		if( login == null ) {
			return Verifier.RESULT_MISSING;
		}

		// The clientId route attribute and the client address go to the PasswordManager with the
		// credentials. On success, the login name as sent becomes the request's user.
		String password = new String( challengeResponse.getSecret() );
		String clientId = J.safe( (String) request.getAttributes().get("clientId") );

		PasswordManager passwordManager = PasswordManager.getInstance();

		boolean loginCaseSensitive = PasswordManager.isLoginCaseSensitive();

		if( passwordManager.login( login, password, clientId,
				loginCaseSensitive, request.getClientInfo().getAddress(), localTime.now().getTime() ).getUser() != null ) {
			User user = new User( login );
			request.getClientInfo().setUser( user );
			return Verifier.RESULT_VALID;
		} else {
			return Verifier.RESULT_INVALID;
		}

	}

	/**
	 * Checks the signature with the secret from config/rest-jwt-tokens.secret and rejects a token
	 * whose expiry lies before the server's current time. On success it sets the subject as the
	 * request's user. A JwtException is logged and yields false; other exceptions pass to the
	 * caller.
	 */
	private boolean checkToken( String token, Request request ) {

		try {
			Claims claims = JWT.verifyToken( token, SecretPassword.getPassword( "config/rest-jwt-tokens.secret" ) );

			Date expiry = claims.getExpiration();
			Date now = localTime.now().getTime();
			if( expiry.compareTo( now ) < 0 ) {
				return false;
			}

			String subject = claims.getSubject();
			User user = new User( subject );
			request.getClientInfo().setUser( user );
			return true;

		} catch (JwtException ex) {
			BsmLogger.logger.fatal( "" + ex );
			return false;
		}
	}
}
