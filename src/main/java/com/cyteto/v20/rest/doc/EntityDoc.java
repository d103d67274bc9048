/*
 * Renders an entity's documentation page from the "module" and "crud" request attributes. It
 * redirects up the URL path when either lookup fails. The page links to the API entity class page,
 * shows either a document template link or "none", and lists links to the CRUD actions the entity
 * actually has.
 */
package com.cyteto.v20.rest.doc;

import com.cyteto.v20.J;
import com.cyteto.v20.rest.Entity;
import com.cyteto.v20.rest.Module;
import com.cyteto.v20.rest.ModuleContainer;
import com.cyteto.v20.util.html.Html;
import com.cyteto.v20.util.html.Tag;

import java.util.Collection;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;

public class EntityDoc extends AbstractDoc {

	public EntityDoc( Context context,
                      ModuleContainer moduleContainer,
	                  String title,
	                  Collection<String> apiPackages ) {
		
		super( context, moduleContainer, title, apiPackages );

	}

	public void handle( Request request, Response response ) {
		
		String moduleName = J.safe( (String) request.getAttributes().get( "module" ) );
		Module module = moduleContainer.getModule( moduleName, true );

		// The current resource URL is captured as the base for the action links, so each link is
		// this URL extended by the action name.
		String thisUrl = "" + request.getResourceRef();
		
		if ( module == null ) {
			// The module is unknown, so redirect two parent levels up. An unknown entity redirects
			// one level up.
			response.redirectTemporary( request.getResourceRef().getParentRef().getParentRef() );
			return;
		}
		
		String crudName = J.safe( (String) request.getAttributes().get( "crud" ) );
		Entity crud = module.getEntity( crudName, true );

		if ( crud == null ) {
			response.redirectTemporary( request.getResourceRef().getParentRef() );
			return;
		}
		
		Html html = new Html();
		
		String title = crud.getName();
		html.s( "html" )
		    .s( "head" ).s( "title" ).text( title ).e( "title " ).cr()
		                .s( "link", "rel=stylesheet",
		                            "type=text/css",
		                            "href=../../../resources/rest-api-doc.css" ).e( "link" );
		
		navigation( html, request, true );
		
		html.h( 1, title );
		
		html.h( 2, "Properties" );

		html.s( "table" );

		String classRootUrl = url( "" + request.getRootRef(), "doc", "classes" );
		String url = url( classRootUrl, crud.getEntityClass().getName() );
		Tag link = html.tag( "a", "href=" + url ).add( crud.getEntityClass().getSimpleName() );
		html.row( "API Entity", link );
		
		String internalName = crud.getInternalEntityName();
		// Without an internal entity name the row reads "none". Otherwise the row becomes
		// "Document Template", linking under doc/templates with the internal name and the entity
		// URL.
		if ( J.isNull( internalName ) ) {

			html.row( "Internal Entity", "none" );
			
		} else {
		
			url = url( "" + request.getRootRef(), "doc", "templates", internalName, crud.getUrl() );
			link = html.tag( "a", "href=" + url ).add( internalName );
			html.row( "Document Template", link );
			
		}

		html.e( "table" );

		html.h( 2, "Actions" );

		html.s( "ul" );
			
		// Actions are always offered in the order list, create, read, update, delete. printAction
		// drops any the entity lacks, so the list may be shorter or empty.
		printAction( html, crud, "list", thisUrl );
		printAction( html, crud, "create", thisUrl );
		printAction( html, crud, "read", thisUrl );
		printAction( html, crud, "update", thisUrl );
		printAction( html, crud, "delete", thisUrl );

		html.e( "ul" );

		html.e( "body" ).e( "html" );
		
		response.setEntity( html.toString(), MediaType.TEXT_HTML );
		
	}

	/**
	 * Adds a list item only when the entity has an action of that name.
	 */
	private void printAction( Html html, Entity crud, String name, String thisUrl ) {

		if ( crud.getAction( name ) != null ) {
			
			html.s( "li" ).link( url( thisUrl, name ), name ).e( "li" );
			
		}
		
	}
	
}
