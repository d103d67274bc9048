package com.cyteto.v20.rest.restlet;

import org.restlet.Context;
import org.restlet.Response;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.Status;
import org.restlet.security.ChallengeAuthenticator;

/**
 * Guards the module APIs. With the custom scheme a missing or wrong authentication is answered
 * with 401 only, without a WWW-Authenticate header, so browsers show no login dialog; the client
 * logs in with a token instead.
 */
public class BsmChallengeAuthenticator extends ChallengeAuthenticator {

	public BsmChallengeAuthenticator( Context context, ChallengeScheme scheme, String realm ) {
		super( context, false, scheme, realm );
	}

	@Override
	public void challenge( Response response, boolean stale ) {
		if ( ChallengeScheme.CUSTOM.equals( getScheme() ) ) {
			response.setStatus( Status.CLIENT_ERROR_UNAUTHORIZED );
		}
		else {
			super.challenge( response, stale );
		}
	}

}
