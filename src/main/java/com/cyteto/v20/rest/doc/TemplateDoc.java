/*
 * Renders the field table of a document template for the REST documentation. The "templateName"
 * attribute, written Datastore.Type, selects the template, and "entitiesUrl" forms the base of the
 * field links. A missing or unknown template still yields a page, with a not-found message in
 * place of the table.
 */
package com.cyteto.v20.rest.doc;

import com.cyteto.v20.J;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.rest.ModuleContainer;
import com.cyteto.v20.util.html.Html;

import java.util.Collection;
import java.util.Iterator;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;

/**
 * Documents the document template behind an entity (path attributes "templateName", as
 * Datastore.Type, and "entitiesUrl"): its fields, each linked to the page of its meta call.
 */
public class TemplateDoc extends AbstractDoc {

	public TemplateDoc( Context context,
	           ModuleContainer moduleContainer,
	           String title,
	           Collection<String> apiPackages ) {

		super( context, moduleContainer, title, apiPackages );

	}

	public void handle( Request request, Response response ) {

		String templateName = J.safe( (String) request.getAttributes().get( "templateName" ) );
		String entitiesUrl = J.safe( (String) request.getAttributes().get( "entitiesUrl" ) );

		DocumentTemplate template = null;
		// A name without a dot leaves the template null, so the not-found text is written instead
		// of the table; a lookup that finds nothing ends the same way.
		if ( templateName.indexOf( '.' ) != -1 ) {
			template = Templates.getGlobalTemplate( J.beforeFirst( templateName, "." ), J.afterFirst( templateName, "." ) );
		}

		Html html = new Html();

		String title = "Template: " + templateName;
		// Four "../" steps reach the resources folder beside the REST root from this page's deeper
		// path.
		html.s( "html" )
		    .s( "head" ).s( "title" ).text( title ).e( "title " ).cr()
		                .s( "link", "rel=stylesheet",
		                            "type=text/css",
		                            "href=../../../../resources/rest-api-doc.css" ).e( "link" );

		navigation( html, request, false );

		if ( template == null ) {

			html.text( "Template '" + templateName + "' not found" );

		} else {

			html.h( 1, title );

			html.s( "table" );
			html.titleRow( "Field", "Type" );

			// Each field links to {root}/doc/fields/{entitiesUrl}/{field}; for example,
			// entitiesUrl "invoices" and field "amount" give {root}/doc/fields/invoices/amount.
			String fieldRootUrl = url( "" + request.getRootRef(), "doc", "fields", entitiesUrl );
			for ( Iterator<String> names = template.getNames(); names.hasNext(); ) {

				String name = names.next();
				DocumentField field = template.getField( name );
				html.row( html.tag( "a", "href=" + url( fieldRootUrl, name ) ).add( name ), field.getValueType() );

			}

			html.e( "table" );

		}

		html.e( "body" ).e( "html" );

		response.setEntity( html.toString(), MediaType.TEXT_HTML );

	}

}
