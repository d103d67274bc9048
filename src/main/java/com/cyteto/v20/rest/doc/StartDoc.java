/*
 * Renders the static start page of the REST application: the URL patterns for calling entities,
 * getting a token and logging out, plus links to the module overview and the CRUDL reference.
 * Every URL is built from the request's root reference, so the page follows wherever the
 * application is mounted.
 */
package com.cyteto.v20.rest.doc;

import com.cyteto.v20.rest.ModuleContainer;
import com.cyteto.v20.util.html.Html;

import java.util.Collection;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;

/**
 * Start page of the REST application: how to log in and call the API, and where the documentation
 * is.
 */
public class StartDoc extends AbstractDoc {

	public StartDoc( Context context,
	           ModuleContainer moduleContainer,
	           String title,
	           Collection<String> apiPackages ) {

		super( context, moduleContainer, title, apiPackages );

	}

	public void handle( Request request, Response response ) {

		String rootUrl = "" + request.getRootRef();

		Html page = new Html();
		// Unlike the deeper pages, the stylesheet link is built from the root,
		// {root}/../resources/rest-api-doc.css, rather than relative to the page.
		page.s( "html" )
		    .s( "head" ).s( "title" ).text( title ).e( "title" ).cr()
		                .s( "link", "rel=stylesheet",
		                            "type=text/css",
		                            "href=" + url( rootUrl, "..", "resources", "rest-api-doc.css" ) ).e( "link" )
		    .e( "head" )
		    .s( "body" ).cr();

		page.h( 1, title );

		page.h( 2, "Calling the API" );
		page.s( "ul" );
		// The {format}, {clientId} and {entities} placeholders are written out literally, for the
		// reader to fill in.
		page.s( "li" ).text( "Entities: " + url( rootUrl, "api", "{format}", "{clientId}", "{entities}" )
		                     + " where format is xml, json, html or bin" ).e( "li" );
		page.s( "li" ).text( "Token: POST username and password to " + url( rootUrl, "token", "{clientId}" ) ).e( "li" );
		page.s( "li" ).text( "Logout: " + url( rootUrl, "logout" ) ).e( "li" );
		page.e( "ul" );

		page.h( 2, "Documentation" );
		page.s( "ul" );
		page.s( "li" ).link( url( rootUrl, "doc" ), "Modules" ).e( "li" );
		page.s( "li" ).link( url( rootUrl, "doc", "reference", "crudl" ), "CRUDL" ).e( "li" );
		page.e( "ul" );

		page.e( "body" ).e( "html" );

		response.setEntity( page.toString(), MediaType.TEXT_HTML );

	}

}
