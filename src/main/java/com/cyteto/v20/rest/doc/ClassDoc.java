/*
 * Renders the documentation page for the class named by the "className" request attribute. The
 * class is loaded by reflection only if isApi accepts the name. When it is rejected or cannot be
 * loaded, the page shows a not-found message. A class the container maps to an entity gets a
 * name/type table of its bean properties; any other class gets its ApiClassInfo description and a
 * property table with descriptions.
 */
package com.cyteto.v20.rest.doc;

import com.cyteto.v20.J;
import com.cyteto.v20.rest.Entity;
import com.cyteto.v20.rest.ModuleContainer;
import com.cyteto.v20.util.html.Html;

import java.util.Collection;

import org.apache.commons.beanutils.DynaClass;
import org.apache.commons.beanutils.DynaProperty;
import org.apache.commons.beanutils.WrapDynaClass;
import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;

public class ClassDoc extends AbstractDoc {

	public ClassDoc( Context context,
                     ModuleContainer moduleContainer,
	                 String title,
	                 Collection<String> apiPackages ) {
		
		super( context, moduleContainer, title, apiPackages );
		
	}

	public void handle( Request request, Response response ) {
		
		Class<?> cls = null;
		String className = J.safe( (String) request.getAttributes().get( "className" ) );
		// An empty name skips the lookup, so cls stays null and the not-found text is shown.
		if ( J.notEmpty( className ) ) {
			
			// isApi gates Class.forName, so only names it accepts are loaded.
			if ( isApi( className ) ) {
			
				try {
				
					cls = Class.forName( className );
				
				} catch ( ClassNotFoundException ex ) {
					
					// silently ignored
					
				}
				
			}
			
		}
		
		Html html = new Html();
		
		String title = "Class: " + className;
		html.s( "html" )
		    .s( "head" ).s( "title" ).text( title ).e( "title " ).cr()
		                .s( "link", "rel=stylesheet",
		                            "type=text/css",
		                            "href=../../../resources/rest-api-doc.css" ).e( "link" );
		
		navigation( html, request, false );
		
		if ( cls == null ) {
			
			html.text( "Class '" + className + "' not found" );
			
		} else {
			
			html.h( 1, title );

			// Whether the class maps to an entity chooses between the two table layouts below.
			Entity entity = moduleContainer.findEntity( cls );

			if ( entity != null ) {
				
				html.s( "p" );
				html.s( "table" );
				html.titleRow( "Name", "Type" );
				
				// Properties are listed as WrapDynaClass reports them, without the class-field
				// filter that ActionDoc applies.
				DynaClass dynaClass = WrapDynaClass.createDynaClass( cls );
				for( DynaProperty dynaProperty: dynaClass.getDynaProperties() ) {
					
					html.row( dynaProperty.getName(), dynaProperty.getType().getSimpleName() );
					
				}

				html.e( "table" );
				html.e( "p" );

			} else {
			
				html.s( "p" );

				ApiClassInfo classInfo = new ApiClassInfo( cls );
				
				html.text( classInfo.getDescription() );
					
				html.e( "p" );

				html.s( "table" );
				html.titleRow( "Name", "Type", "Description" );
				
				for( ApiPropertyInfo propertyInfo: classInfo.getProperties() ) {
					
					
					html.row( propertyInfo.getName(), propertyInfo.getType().getSimpleName(), propertyInfo.getDescription() );
					
				}

				html.e( "table" );
			}
			
		}
		
		html.e( "body" ).e( "html" );
		
		response.setEntity( html.toString(), MediaType.TEXT_HTML );
		
	}

}
