/*
 * Renders the CRUDL reference page, a table of every Crud kind with its HTTP method and URL
 * pattern; any other "reference" value is redirected upward instead of getting a page.
 */
package com.cyteto.v20.rest.doc;

import com.cyteto.v20.J;
import com.cyteto.v20.rest.Crud;
import com.cyteto.v20.rest.ModuleContainer;
import com.cyteto.v20.util.html.Html;

import java.util.Collection;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;

/**
 * Reference pages (path attribute "reference"); "crudl" lists the kinds of action and their HTTP
 * methods.
 */
public class ReferenceDoc extends AbstractDoc {

	public ReferenceDoc( Context context,
	           ModuleContainer moduleContainer,
	           String title,
	           Collection<String> apiPackages ) {

		super( context, moduleContainer, title, apiPackages );

	}

	public void handle( Request request, Response response ) {

		String reference = J.safe( (String) request.getAttributes().get( "reference" ) );

		// Unknown reference: back to the module overview.
		if ( !reference.equalsIgnoreCase( "crudl" ) ) {
			// Two parent hops are needed because this page sits at doc/reference/{reference}, one
			// level deeper than a module page.
			response.redirectTemporary( request.getResourceRef().getParentRef().getParentRef() );
			return;
		}

		Html html = new Html();

		String title = "CRUDL";
		// Three "../" steps lead from {root}/doc/reference/crudl to the resources folder beside
		// the REST root.
		html.s( "html" )
		    .s( "head" ).s( "title" ).text( title ).e( "title " ).cr()
		                .s( "link", "rel=stylesheet",
		                            "type=text/css",
		                            "href=../../../resources/rest-api-doc.css" ).e( "link" );

		navigation( html, request, false );

		html.h( 1, title );

		html.text( "Create, read, update, delete and list: the actions an entity may support." );

		html.s( "table" );
		html.titleRow( "Action", "HTTP Method", "URL" );
		for ( Crud crud : Crud.values() ) {

			// Matches the URLs Entity builds: READ, UPDATE and DELETE use {entities}/{id}, while
			// LIST and CREATE use the collection URL, so UPDATE shows PUT with {entities}/{id}.
			boolean single = crud == Crud.READ || crud == Crud.UPDATE || crud == Crud.DELETE;
			html.row( crud, crud.getHttpMethod(), single ? "{entities}/{id}" : "{entities}" );

		}
		html.e( "table" );

		html.e( "body" ).e( "html" );

		response.setEntity( html.toString(), MediaType.TEXT_HTML );

	}

}
