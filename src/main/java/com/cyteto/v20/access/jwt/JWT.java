package com.cyteto.v20.access.jwt;

import com.cyteto.v20.application.EmergencyFlags;
import com.cyteto.v20.application.LocalTime;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.security.Key;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.Cookie;

public class JWT {

	public static final String SECRET_FILE = "config/rest-jwt-tokens.secret";





	/**
	 * Creates a JWT.
	 *
	 * @param username Username
	 * @param expiration
	 * @param base64SecretKey Base64 encoded secret key
	 *
	 * @return the JWT as string
	 *
	 * @throws JwtException
	 * 		In case of failures
	 */
	public static String createToken( String username, Date expiration, String base64SecretKey )
		throws JwtException {

		JwtBuilder builder = Jwts.builder().setSubject( username );
		// With a null expiration no exp claim is written, so the token never expires by date.
		if ( expiration != null ) builder = builder.setExpiration( expiration );

		SignatureAlgorithm signatureAlgorithm = SignatureAlgorithm.HS256;
		// Invalid Base64 throws IllegalArgumentException rather than JwtException.
		byte[] apiKeySecretBytes = Base64.getDecoder().decode( base64SecretKey );
		Key signingKey = new SecretKeySpec( apiKeySecretBytes, signatureAlgorithm.getJcaName() );
		JwtBuilder jwtBuilder = builder.signWith( signatureAlgorithm, signingKey );

		return jwtBuilder.compact();
	}







	/**
	 * Verifies a JWT (signature and expiration)
	 *
	 * @param jwt JWT
	 * @param secretKey Secret key
	 *
	 * @return Claims, in case of positive verification
	 *
	 * @throws JwtException
	 * 		On fail
	 */
	public static Claims verifyToken( String jwt, String secretKey ) throws JwtException {

		// The String form of setSigningKey is read as Base64, the same encoding createToken
		// decodes. The parser checks signature and expiry and throws a JwtException subtype on
		// failure.
		return ( Claims ) Jwts.parser().setSigningKey( secretKey ).parseClaimsJws( jwt ).getBody();
	}







	/**
	 * No max age is set, so this is a session cookie whose lifetime is separate from the token
	 * expiration.
	 */
	public static Cookie createCookie(

		String username, Date expiration, String secretKey, String cookieName, boolean secure )
		throws JwtException {

		String jwt = createToken( username, expiration, secretKey );

		Cookie cookie = new Cookie( cookieName, jwt );
		cookie.setPath( "/" );
		// HttpOnly and Secure are applied only when the emergency flags allow. Otherwise the
		// secure argument has no effect.
		if ( EmergencyFlags.supportCookieHttpOnly )
			cookie.setHttpOnly( true );
		if ( EmergencyFlags.supportCookieSecure )
			cookie.setSecure( secure );
		return cookie;
	}






	/**
	 * 1 day from now
	 *
	 * @return Date
	 */
	public static Date getDefaultExpiration( LocalTime localTime ) {
		// Expiry is 24 hours after the current local time.
		DateTime expiration = localTime.now();
		expiration.add( Calendar.HOUR_OF_DAY, 24 );
		return expiration.getTime();
	}






	public static String getDefaultSecretKey() {
		return SecretPassword.getPassword( SECRET_FILE );
	}






	public static String getCookieName() {
		return System.getProperty( "bsm.rest.jwt.cookie.name", "jwt" );
	}





	public static boolean cookiesEnabled() {
		// Cookies are off unless the property is set to a value Value.toBoolean reads as true.
		return Value.toBoolean( System.getProperty( "bsm.rest.jwt.cookie.active", "false" ) );
	}


}
