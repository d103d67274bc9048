/*
 * Renders the root documentation page. It lists each module from the container as a link to that
 * module's documentation page.
 */
package com.cyteto.v20.rest.doc;

import com.cyteto.v20.rest.Module;
import com.cyteto.v20.rest.ModuleContainer;
import com.cyteto.v20.util.html.Html;

import java.util.Collection;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;

public class ApiDoc extends AbstractDoc {

	public ApiDoc( Context context,
                   ModuleContainer moduleContainer,
	               String title,
	               Collection<String> apiPackages ) {
		
		super( context, moduleContainer, title, apiPackages );
		
	}

	public void handle( Request request, Response response ) {

		String rootUrl = "" + request.getRootRef();

		Html page = new Html();
		String title = "Projectile API";
		page.s( "html" )
		    .s( "head" ).s( "title" ).text( title ).e( "title " ).cr()
		                .s( "link", "rel=stylesheet",
		                            "type=text/css",
		                            "href=../resources/rest-api-doc.css" ).e( "link" );

		navigation( page, request, false );
		
		page.h( 1, title );
		
		page.h( 2, "Modules" );
		
		page.s( "ul" );
		
		// Modules are listed in the order getModules returns them.
		for( Module module: moduleContainer.getModules() ) {
		       
			String name = module.getName();
			
			// The link's last segment is the lowercased module name, so module "Sales" links to a
			// doc path ending in "sales".
			String moduleUrl = url( rootUrl, "doc", name.toLowerCase() );
			page.s( "li" ).link( moduleUrl, name ).e( "li" ); 
			
		}

		page.e( "ul" );
		
		page.e( "body" ).e( "html" );
		
		response.setEntity( page.toString(), MediaType.TEXT_HTML );
		
	}

}
