package com.cyteto.v20.rest.doc;

import com.cyteto.v20.J;
import com.cyteto.v20.rest.ModuleContainer;

import java.util.Collection;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;

/**
 * Documentation pages kept in the wiki (path attribute "page"): redirects to that page of the
 * wiki's rest section.
 */
public class WikiBasedDoc extends AbstractDoc {

	public WikiBasedDoc( Context context,
	           ModuleContainer moduleContainer,
	           String title,
	           Collection<String> apiPackages ) {

		super( context, moduleContainer, title, apiPackages );

	}

	public void handle( Request request, Response response ) {

		String page = J.safe( (String) request.getAttributes().get( "page" ) );

		response.redirectTemporary( url( "" + request.getRootRef(), "..", "wiki", "rest", page ) );

	}

}
