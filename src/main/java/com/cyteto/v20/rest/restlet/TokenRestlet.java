/*
 * Login endpoint: it reads a username and password from the request body, checks them with the
 * PasswordManager, and on success answers with a JWT as plain text. Every response first has
 * caching disabled, and OPTIONS requests get 200 without reading a body. Bad credentials or a body
 * without a username give 401. Valid credentials on an installation that fails the version check
 * give 403 with an HTML notice. Any exception during parsing or login gives 500 with the exception
 * message.
 */
package com.cyteto.v20.rest.restlet;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.jwt.JWT;
import com.cyteto.v20.access.password.PasswordManager;
import com.cyteto.v20.application.LocalTime;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.bean.Beans;

import java.util.Date;

import org.apache.commons.beanutils.DynaBean;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Status;
import org.restlet.security.User;

/**
 * Checks the posted credentials and replies with a JWT token.
 */
public class TokenRestlet extends Restlet {

	private PasswordManager passwordManager;
	/**
	 * Used only to work out the token's default expiration.
	 */
	private LocalTime localTime;

	public TokenRestlet(PasswordManager passwordManager, LocalTime localTime) {
		this.passwordManager = passwordManager;
		this.localTime = localTime;
	}


	@Override
	public void handle(Request request, Response response) {

		// Disable response caching.
		RestletUtils.makeResponseHeaders(response);

		// Answer HTTP OPTIONS requests.
        if (request.getMethod() == Method.OPTIONS) {
            response.setStatus(Status.SUCCESS_OK);
        } else {

			try {
				// The encoding comes from a request attribute; when it is null, getData2 falls
				// back to UTF-8.
				String encoding = (String)request.getAttributes().get("encoding");

				DynaBean data = RestletUtils.getData2( request.getEntity(), encoding );

				// Only the username key has to be present; a missing password arrives as null and
				// is passed on to login as it is.
				if (Beans.has(data, "username")) {

					String username = getString(data.get("username"));
					String password = getString(data.get("password"));

					boolean caseSensitive = PasswordManager.isLoginCaseSensitive();

					// The client id, the caller's address and the current server time are all
					// passed to the login check.
					String clientId = J.safe((String)request.getAttributes().get("clientId"));
					String ipAddress = request.getClientInfo().getAddress();
					Date now = Server.getServer().now().getTime();

					// Credentials count as valid only when a username is given and the login
					// result carries a user.
					if (!J.isNull(username)
						&& passwordManager.login(username, password, clientId, caseSensitive, ipAddress, now).getUser() != null) {

						// The version check runs only after the credentials pass, so a caller with
						// bad credentials always gets 401, never this 403.
						if (!AccessManager.isValidVersion(Server.getServer())) {

							response.setStatus(Status.CLIENT_ERROR_FORBIDDEN);
							response.setEntity(
								"Sorry, your License Key is not valid or has expired.<br>" +
								"Please contact <a href=\"mailto:support@vendor.example\">support@vendor.example</a>." +
								"<hr>" +
								"Ihr Lizenzschlüssel ist ungültig oder abgelaufen.<br>" +
								"Bitte nehmen Sie Kontakt mit <a href=\"mailto:support@vendor.example\">support@vendor.example</a> auf" +
								"<hr><a href=\"http://www.vendor.example/\">Example Vendor Software</a>", MediaType.TEXT_HTML);

						} else {

							// Records the authenticated user on the client info for the rest of
							// this request's handling.
							User user = new User(username);
							request.getClientInfo().setUser(user);

							// The token is built from the username, the default expiry computed
							// from localTime, and the default secret key.
							String secretKey = JWT.getDefaultSecretKey();
							Date expiration = JWT.getDefaultExpiration( localTime );
							String token = JWT.createToken(username, expiration, secretKey);
							response.setStatus(Status.SUCCESS_OK);
							response.setEntity(token, MediaType.TEXT_PLAIN);
						}

					} else {
						response.setStatus(Status.CLIENT_ERROR_UNAUTHORIZED);
					}

				} else {
					response.setStatus(Status.CLIENT_ERROR_UNAUTHORIZED); // 401
				}
			} catch(Exception ex) {
				// the server cannot read/parse the request data
				response.setStatus(Status.SERVER_ERROR_INTERNAL);
				// The exception message can be null, in which case the body has no text.
				response.setEntity( ex.getMessage(), MediaType.TEXT_PLAIN);
			}
		}
	}


	/**
	 * Bean values may be any type: null stays null and anything else is turned into a string with
	 * toString.
	 */
	private String getString(Object object) {
		return (object == null) ? null : object.toString();
	}


}
