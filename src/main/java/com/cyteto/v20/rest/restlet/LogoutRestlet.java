package com.cyteto.v20.rest.restlet;

import com.cyteto.v20.access.jwt.JWT;
import com.cyteto.v20.rest.apps.ApplicationKeys;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.ChallengeRequest;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.CookieSetting;
import org.restlet.data.Status;

/**
 * Logs the caller out: the token and application key cookies are cleared, and the answer is 401
 * with a basic challenge for the realm, so that browsers forget the credentials they cached.
 */
public class LogoutRestlet extends Restlet {

	private final String realm;

	public LogoutRestlet( String realm ) {
		this.realm = realm;
	}

	@Override
	public void handle( Request request, Response response ) {
		RestletUtils.makeResponseHeaders( response );
		for ( String cookieName : new String[] { JWT.getCookieName(), ApplicationKeys.getCookieName() } ) {
			CookieSetting cookie = new CookieSetting( cookieName, "" );
			cookie.setPath( "/" );
			cookie.setMaxAge( 0 );
			response.getCookieSettings().add( cookie );
		}
		response.getChallengeRequests().add( new ChallengeRequest( ChallengeScheme.HTTP_BASIC, realm ) );
		response.setStatus( Status.CLIENT_ERROR_UNAUTHORIZED );
	}

}
