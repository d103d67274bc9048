package com.cyteto.v20.rest.doc;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;

/**
 * Redirects (temporarily) to a path relative to the root of the REST application, e.g. "/" or
 * "/../wiki/rest".
 */
public class Redirectlet extends Restlet {

	private final String target;

	public Redirectlet( Context context, String target ) {

		super( context );
		this.target = target;

	}

	@Override
	public void handle( Request request, Response response ) {

		response.redirectTemporary( request.getRootRef() + target );

	}

}
