/*
 * Renders a page with two GET examples for a field's "meta" URL under an entity collection, built
 * from the "entitiesUrl" and "fieldName" request attributes. The first example uses "*" as the
 * instance segment and the second uses instance id 10. Each example shows an XML and a JSON URL
 * field with buttons that call RestApiDoc.ajax and write into that example's own reply textarea.
 */
package com.cyteto.v20.rest.doc;

import com.cyteto.v20.J;
import com.cyteto.v20.rest.ModuleContainer;
import com.cyteto.v20.util.html.Html;

import java.util.Collection;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;

public class FieldDoc extends AbstractDoc {

	public FieldDoc( Context context,
                     ModuleContainer moduleContainer,
	                 String title,
	                 Collection<String> apiPackages ) {
		
		super( context, moduleContainer, title, apiPackages );
		
	}

	public void handle( Request request, Response response ) {

		String entitiesUrl = J.safe( (String) request.getAttributes().get( "entitiesUrl" ) );
		String fieldName = J.safe( (String) request.getAttributes().get( "fieldName" ) );

		String javascriptUrl = request.getRootRef() + "/../resources/";

		Html html = new Html();
		
		// The title joins the parts directly, so "projects" and "name" give "projects: Fieldname".
		String title = entitiesUrl + ": Field" + fieldName;
		html.s( "html" )
		    .s( "head" ).s( "title" ).text( title ).e( "title " ).cr()
		                .empty( "script", "type=text/javascript", "src=" + javascriptUrl + "rest-api-doc.js" )
		                .empty( "meta", "http-equiv=Content-Type", "content=text/html; charset=utf-8" )
		    .e( "head" )
		    .s( "body" ).cr();

		navigation( html, request, false );
		
		html.h( 1, title );

		html.h( 2, "Example" ).br();
		
		html.text( "Remark: In the examples the client id is 0. Change it to your needs." ).br();

		{
			
			html.h( 3, "REST call without a specific instance" );

			String url = url( "" + request.getRootRef(), "api", "{format}", "0", entitiesUrl, "*", "meta", fieldName );
			createUrlExample( html, url, 1 );
		
		}

		{

			html.h( 3, "REST call with a specific resource instance" );
			html.text( "Remark: In this examples the resource id 10. Change it to your needs." ).br();
		
			// This example uses the same path with 10 as the instance segment.
			String url = url( "" + request.getRootRef(), "api", "{format}", "0", entitiesUrl, "10", "meta", fieldName );
			createUrlExample( html, url, 2 );

		}
		
		html.e( "body" ).e( "html" );
		
		response.setEntity( html.toString(), MediaType.TEXT_HTML );
		
	}

	/**
	 * Index 1 or 2 keeps the ids apart, giving "urlx1", "urlj1" and "reply1" for the first example
	 * and the matching "2" ids for the second.
	 */
	private void createUrlExample( Html html, String url, int index ) {
		html.s( "p" );
		
		createUrlExample( html, url, index, false );
		createUrlExample( html, url, index, true );
		
		html.text( "Reply" ).br();
		html.empty( "textarea", "cols=60", "rows=15", "id=reply" + index ).br();

		html.e( "p" );
	}
	
	/**
	 * The button always sends GET, whatever actions the entity has, and names 'nothing' as its
	 * dataField.
	 */
	private void createUrlExample( Html html,
								   String url,
								   int index,
								   boolean json ) {
		
		// The format segment becomes xml or json before the URL is shown.
		url = J.replace( url, "{format}", json ? "json" : "xml" );
		String fieldId = "url" + (json ? "j" : "x") + index;
		html.text( "Request URL for " + (json ? "JSON" : "XML") + " data" ).br();
		html.empty( "input", "type=text", "size=200", "id=" + fieldId, " value=" + url ).br();
		html.empty( "input", "type=button", "value=GET",
		                     "onclick=RestApiDoc.ajax({ contentType: '" + (json ? "json" : "xml") + "', " +
		                                                " method: 'GET', " +
		                                                "urlField: '" + fieldId + "', " +
		                                                "dataField: 'nothing', " +
		                                                "replyField: 'reply" + index + "' " +
		                                                 "});" ).br();
		
		
	}
	
}
