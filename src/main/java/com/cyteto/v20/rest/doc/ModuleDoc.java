/*
 * Renders the HTML page of one REST module, found through the case-insensitive "module" path
 * attribute, with a list of links to the documentation page of each of its entities; an unknown
 * module name gets a temporary redirect instead of a page.
 */
package com.cyteto.v20.rest.doc;

import com.cyteto.v20.J;
import com.cyteto.v20.rest.Entity;
import com.cyteto.v20.rest.Module;
import com.cyteto.v20.rest.ModuleContainer;
import com.cyteto.v20.util.html.Html;

import java.util.Collection;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;

/**
 * Documents one module (path attribute "module"): a link to each of its entities.
 */
public class ModuleDoc extends AbstractDoc {

	public ModuleDoc( Context context,
	           ModuleContainer moduleContainer,
	           String title,
	           Collection<String> apiPackages ) {

		super( context, moduleContainer, title, apiPackages );

	}

	public void handle( Request request, Response response ) {

		String moduleName = J.safe( (String) request.getAttributes().get( "module" ) );
		Module module = moduleContainer.getModule( moduleName, true );

		// Unknown module: one parent hop leaves the module overview.
		if ( module == null ) {
			response.redirectTemporary( request.getResourceRef().getParentRef() );
			return;
		}

		Html html = new Html();

		String title = module.getName();
		// For a page at {root}/doc/sales, the relative stylesheet path climbs to the resources
		// folder beside the REST root, the same file StartDoc links absolutely.
		html.s( "html" )
		    .s( "head" ).s( "title" ).text( title ).e( "title " ).cr()
		                .s( "link", "rel=stylesheet",
		                            "type=text/css",
		                            "href=../../resources/rest-api-doc.css" ).e( "link" );

		navigation( html, request, false );

		html.h( 1, title );

		html.h( 2, "Entities" );

		html.s( "ul" );

		// Built from the stored module name rather than the request, so module "Sales" with entity
		// "Caption" links to {root}/doc/sales/caption whatever case the request used.
		String moduleUrl = url( "" + request.getRootRef(), "doc", module.getName().toLowerCase() );
		for ( Entity entity : module.getEntities() ) {

			html.s( "li" ).link( url( moduleUrl, entity.getName().toLowerCase() ), entity.getName() ).e( "li" );

		}

		html.e( "ul" );

		html.e( "body" ).e( "html" );

		response.setEntity( html.toString(), MediaType.TEXT_HTML );

	}

}
