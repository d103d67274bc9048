/*
 * Renders the HTML documentation page for one CRUD action of an entity in a module, found from the
 * "module", "crud" and "action" request attributes. handle looks these up in that order and
 * redirects at the first one that is missing. Otherwise it writes a reference table and then
 * interactive examples that depend on the action's Crud kind. The example helpers emit inputs,
 * textareas and buttons whose ids are passed by name into RestApiDoc.ajax calls, so the ids each
 * helper builds must match the field names in its own onclick string. Sample request bodies for
 * create and update come from the bean properties of the API method's parameter types.
 */
package com.cyteto.v20.rest.doc;

import com.cyteto.bsmcommons.StringList;
import com.cyteto.v20.J;
import com.cyteto.v20.bean.FilterDynaClass;
import com.cyteto.v20.bean.util.RemoveTheClassField;
import com.cyteto.v20.rest.Crud;
import com.cyteto.v20.rest.CrudAction;
import com.cyteto.v20.rest.Entity;
import com.cyteto.v20.rest.Module;
import com.cyteto.v20.rest.ModuleContainer;
import com.cyteto.v20.util.html.Html;
import com.cyteto.v20.util.html.Tag;
import com.cyteto.v20.util.xml.Xml;
import com.cyteto.v20.util.xml.XmlNode;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.beanutils.DynaClass;
import org.apache.commons.beanutils.DynaProperty;
import org.apache.commons.beanutils.WrapDynaClass;
import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;

public class ActionDoc extends AbstractDoc {

	public ActionDoc( Context context,
                      ModuleContainer moduleContainer,
	                  String title,
	                  Collection<String> apiPackages ) {
		
		super( context, moduleContainer, title, apiPackages );
		
	}

	/**
	 * Each lookup uses the object found by the one before it. Each failure redirects a different
	 * number of parent levels up, so a missing module climbs farthest and a missing action climbs
	 * least.
	 */
	public void handle( Request request, Response response ) {
		
		String moduleName = J.safe( (String) request.getAttributes().get( "module" ) );
		Module module = moduleContainer.getModule( moduleName, true );

		if ( module == null ) {
			// The module is unknown, so redirect three parent levels up from the requested
			// resource.
			response.redirectTemporary( request.getResourceRef().getParentRef().getParentRef().getParentRef() );
			return;
		}
		
		String crudName = J.safe( (String) request.getAttributes().get( "crud" ) );
		Entity crud = module.getEntity( crudName, true );

		if ( crud == null ) {
			// The entity is unknown, so redirect two parent levels up.
			response.redirectTemporary( request.getResourceRef().getParentRef().getParentRef() );
			return;
		}
		
		String actionName = J.safe( (String) request.getAttributes().get( "action" ) );
		CrudAction action = crud.getAction( actionName );

		if ( action == null ) {
			// The action is unknown, so redirect one parent level up.
			response.redirectTemporary( request.getResourceRef().getParentRef() );
			return;
		}
		
		actionName = actionName.toLowerCase();

		// Script resources sit one level above the application root, next to the root rather than
		// inside it.
		String javascriptUrl = request.getRootRef() + "/../resources/";

		Html html = new Html();
		
		String title = action.getCrud() + " " + crud.getName();
		// The stylesheet href climbs four directory levels, because this page's URL is deeper than
		// the other documentation pages'.
		html.s( "html" )
		    .s( "head" ).s( "title" ).text( title ).e( "title " ).cr()
		                .s( "link", "rel=stylesheet",
		                            "type=text/css",
		                            "href=../../../../resources/rest-api-doc.css" ).e( "link" )
		                .empty( "script", "type=text/javascript", "src=" + javascriptUrl + "rest-api-doc.js" )
		                .empty( "meta", "http-equiv=Content-Type", "content=text/html; charset=utf-8" )
		    .e( "head" )
		    .s( "body" ).cr();

		navigation( html, request, true );
		
		html.h( 1, title );
		
		// The method's parameter types and return type drive the Parameter and Result rows and
		// both sample bodies.
		Method apiMethod = action.getApiMethod();
		
		html.h( 2, "Reference" );

		html.s( "table" );
		
		html.row( "Entity", crud.getName() );

		Tag link = html.tag( "a", "href=" + url( "" + request.getRootRef(), "doc", "reference", "crudl" ) ).add( "CRUDL" );
		html.row( link, action.getCrud() );
		     
		html.row( "URL",
		          url( "" + request.getRootRef(), "api", "{format}", "{client}", action.getURL() ) );
		
		html.row( "HTTP Method", action.getHttpMethod() );
		
		// The media-types row appears only when the joined list is not empty.
		String mediaTypes = StringList.toString( action.getMediaTypes(), ", " );
		if ( J.notEmpty( mediaTypes ) ) {
		
			html.row( "Accepted media types", mediaTypes );
		
		}
		
		html.row( "API Method", apiMethod.getName() );

		// Parameter rows are numbered from 1, so a method with two parameters gets "Parameter 1"
		// and "Parameter 2".
		int counter = 1;
		
		String classRootUrl = url( "" + request.getRootRef(), "doc", "classes" );
		String xsdRootUrl = url( "" + request.getRootRef(), "doc", "xsd" );
		
		for( Class<?> parameterType : apiMethod.getParameterTypes() ) {

			classLink( html, "Parameter " + counter, parameterType, classRootUrl );
			counter++;
				
		}

		Crud crud2 = action.getCrud();
		
		// The downstream schema link is always given for the entity class.
		classLink( html, "Result", apiMethod.getReturnType(), classRootUrl );
		xsdLink( html, "XML Schema Downstream", crud.getEntityClass(), xsdRootUrl, true );
		// Only CREATE and UPDATE get an upstream schema link. For other kinds xsdLink receives
		// null and writes a "-" row.
		if ( crud2 == Crud.CREATE || crud2 == Crud.UPDATE ) {
			
			xsdLink( html, "XML Schema Upstream", crud.getEntityClass(), xsdRootUrl, false );
			
		} else {
			
			xsdLink( html, "XML Schema Upstream", null, xsdRootUrl, false );
			
		}

		link = html.tag( "a", "href=" + url( "" + request.getRootRef(), "..", "wiki", "rest", "generic-filters" ) ).add( "generic filters" );
		html.row( "See also", link );
		
		html.e( "table" );

		html.h( 2, "Example" ).br();
		
		html.text( "Remark: In the examples the client id is 0. Change it to your needs." ).br();

		// LIST gets a plain URL example, plus a second one with one query parameter for each
		// property of each parameter type.
		if ( crud2 == Crud.LIST ) {

			html.h( 3, "Example 1" );
			String url = url( "" + request.getRootRef(), "api", "{format}", "0", action.getURL() );
			createUrlExample( html, url, action, 1 );

			// secondExample stays false when no parameter type yields a property, and then Example
			// 2 is left out.
			boolean secondExample = false;
			String url2 = url;
			String sep = "?";
			
			for( Class<?> parameterClass : apiMethod.getParameterTypes() ) {

				ApiClassInfo classInfo = new ApiClassInfo( parameterClass );
				for( ApiPropertyInfo propertyInfo: classInfo.getProperties() ) {
				
					// sep switches to "&" after the first pair and is shared across parameter
					// types. Properties "name" and "status" give url +
					// "?name=<sample>&status=<sample>".
					url2 += sep + propertyInfo.getName() + "=" + propertyInfo.getSampleValue();
					sep = "&";
					secondExample = true;
					
				}
				
			}

			if ( secondExample ) {
				
				html.h( 3, "Example 2" );
				createUrlExample( html, url2, action, 2 );
				
			}

		} else if ( crud2 == Crud.READ ) {
			
			html.text( "Remark: In this example the entity id is 10." );
			// READ and DELETE build their example URL for entity id 10, as the remark above says.
			String url = url( "" + request.getRootRef(), "api", "{format}", "0", J.replace( action.getURL(), "{id}", "10" ) );
			createUrlExample( html, url, action, 1 );
			
		} else if ( crud2 == Crud.DELETE ) {
			
			html.text( "Remark: In this example the entity id is 10." );
			String url = url( "" + request.getRootRef(), "api", "{format}", "0", J.replace( action.getURL(), "{id}", "10" ) );
			createUrlExample( html, url, action, 1 );
			
		} else if ( crud2 == Crud.CREATE || crud2 == Crud.UPDATE ) {

			// CREATE and UPDATE show the XML form in the left cell and the JSON form in the right.
			// Both forms write into the single "reply" textarea emitted below, whose id is
			// hard-coded as replyField in createUpdateExample.
			html.s( "table" )
			    .s( "tr" ).s( "td" );
			
			createUpdateExample( false, html, request, action, crud2, apiMethod, xsdRootUrl, crud.getEntityClass() );

			html.e( "td" ).s( "td" );

			createUpdateExample( true, html, request, action, crud2, apiMethod, xsdRootUrl, crud.getEntityClass() );
			
			html.e( "td" )
			    .e( "tr" )
			    .e( "table" );
			
			
			html.text( "Reply" ).br();
			html.empty( "textarea", "cols=200", "rows=15", "id=reply" ).br();
			
		}
		
		html.e( "body" ).e( "html" );
		
		response.setEntity( html.toString(), MediaType.TEXT_HTML );
		
	}

	/**
	 * Emits the URL input, the sample-data textarea and the submit button for one format. Ids are
	 * "xmlUrl"/"xmlData" or "jsonUrl"/"jsonData", so the two calls made from handle do not
	 * collide.
	 */
	private void createUpdateExample(
		boolean json,
		Html html,
		Request request,
		CrudAction action,
		Crud crud,
		Method apiMethod,
		String xsdRootUrl,
		Class<?> entityClass ) {
		
		String format;
		if (json) {

			format = "json";
			
		} else {
			
			format = "xml";
			
		}

		String url = url( "" + request.getRootRef(), "api", format, "0", action.getURL() );
		// Only UPDATE rebuilds the URL for entity id 10 and shows the remark. CREATE keeps the
		// action URL as it is.
		if ( crud == Crud.UPDATE ) { 
			
			html.text( "Remark: In this example the entity id is 10." ).br();

			url = url( "" + request.getRootRef(), "api", format, "0", J.replace( action.getURL(), "{id}", "10" ) );
			
		}
		
		String urlFieldId = format + "Url";
		String dataFieldId = format + "Data";
		
		html.br();
		html.text( "Request URL for " + format.toUpperCase() + " data" ).br();
		html.empty( "input", "type=text", "size=100", "id=" + urlFieldId, "value=" + url ).br();
		
		String sampleData;
		
		if ( json ) {
			
			sampleData = createSampleJsonData( apiMethod );
			
		} else {
			
			sampleData = createSampleXmlData( apiMethod, xsdRootUrl, entityClass );
			
		}

		html.text( format.toUpperCase() + " request data" ).br();
		html.s( "textarea", "cols=60", "rows=12", "id=" + dataFieldId );
		    html.text( sampleData );
		html.e( "textarea" );
		html.br();
		
		// The button label and the ajax method both come from the action's HTTP method. The
		// onclick refers to the inputs through the urlFieldId and dataFieldId built above.
		html.empty( "input", "type=button",
		                     "value=" + action.getHttpMethod(),
		                     "onclick=RestApiDoc.ajax({ contentType: '" + (json ? "json" : "xml") + "', " +
		                                                "method: '" + action.getHttpMethod() + "', " +
		                                                "urlField: '" + urlFieldId + "', " +
		                                                "dataField: '" + dataFieldId + "', " +
		                                                "replyField: 'reply' " +
		                                                 "});" ).br();
            
	}
	
	/**
	 * Builds a JSON-shaped skeleton in which each property line starts with "// ". Every
	 * non-String, non-primitive parameter type is walked, and id is skipped. Properties "name" and
	 * "tags" (a List) give "{\n\t// name: '' // <-- set a value here\n\t// ,tags: [ ] ...\n}".
	 */
	private String createSampleJsonData( Method apiMethod ) {
		
		StringList exampleJson = new StringList( "\n" );
		
		// sep is declared outside the loop, so the comma prefix carries on across parameter types.
		String sep = "";
		
		for( Class<?> parameterClass : apiMethod.getParameterTypes() ) {

			if ( parameterClass == String.class || parameterClass.isPrimitive() ) continue;
			
			DynaClass dynaClass = WrapDynaClass.createDynaClass( parameterClass );
			dynaClass = new FilterDynaClass( dynaClass, RemoveTheClassField.REMOVE_CLASS_FIELD_FILTER );

			boolean hasExtraFields = false;
			
			for( DynaProperty dynaProperty : dynaClass.getDynaProperties() ) {

				String propertyName = dynaProperty.getName();

				// bsmExtraFields is held back and emitted as an object block after the class's
				// other properties.
				if ( propertyName.equals( "bsmExtraFields" ) ) {

					hasExtraFields = true;
					continue;
					
				}
				
				// The id property never appears in the sample body.
				if ( propertyName.equals( "id" ) ) continue;
				
				// Only a declared type of exactly List gets the array placeholder. Any other type,
				// including List implementations, gets the scalar one.
				if ( dynaProperty.getType() == List.class ) {
					
					exampleJson.add( "	// " + sep + propertyName + ": [ ] // <-- add values here (comma separated)" );
					
				} else {
					
					exampleJson.add( "	// " + sep + propertyName + ": '' // <-- set a value here" );
					
				}
				sep = ",";
				
			}
			
			if ( hasExtraFields ) {
				
				exampleJson.add( "	// " + sep + "bsmExtraFields: {" +
				                 "\n	 // <-- add extra fields here" +
				                 "\n	// }");
				sep = ",";
				
			}
			
		}

		return "{\n" + exampleJson.toString() + "\n}";
		
	}
	
	/**
	 * Builds an "Entry" document whose schemaLocation is the upstream schema URL of the entity
	 * class under serviceRootUrl. handle passes xsdRootUrl here, giving the same "up" link shape
	 * as xsdLink. Regular properties go in only as XML comments, and bsmExtraFields becomes a real
	 * element.
	 */
	private String createSampleXmlData( Method apiMethod, String serviceRootUrl, Class<?> entityClass ) {

		try {

			Xml xml = new Xml();
			XmlNode root = xml.setRoot( "Entry" );
			
			String schemaLocation = url( serviceRootUrl, "up", entityClass.getName() );
			root.setSchemaLocation( schemaLocation );
			
			for( Class<?> parameterClass : apiMethod.getParameterTypes() ) {

				// String and primitive parameters are skipped, the same rule as in the JSON
				// sample.
				if ( parameterClass == String.class || parameterClass.isPrimitive() ) continue;
				
				DynaClass dynaClass = WrapDynaClass.createDynaClass( parameterClass );
				dynaClass = new FilterDynaClass( dynaClass, RemoveTheClassField.REMOVE_CLASS_FIELD_FILTER );

				boolean hasExtraFields = false;
				
				for( DynaProperty dynaProperty : dynaClass.getDynaProperties() ) {

					String propertyName = dynaProperty.getName();

					if ( propertyName.equals( "bsmExtraFields" ) ) {

						hasExtraFields = true;
						continue;
						
					}
					
					if ( propertyName.equals( "id" ) ) continue;
					
					if ( dynaProperty.getType() == List.class ) {

						root.addComment( "<" + propertyName + ">\n" +
						                 "	<Item>value</Item>\n	" +
						                 "</" + propertyName + ">" );
						
					} else {
						
						root.addComment( "<" + propertyName + "> </" + propertyName + ">" );
						
					}
					
				}
				
				if ( hasExtraFields ) {

					XmlNode bsmExtraFields = root.add( "bsmExtraFields" );
					// The extra-fields element is marked with Mapped="true" and holds only
					// comments as placeholders.
					bsmExtraFields.setAttribute( "Mapped", "true" );
					
					bsmExtraFields.addComment( "add extra fields here" );
					
					bsmExtraFields.addComment( "<fieldname>value</fieldname>" );

				}
				
			}
			
			return xml.format();

		} catch ( ParserConfigurationException ex ) {

			// Each checked XML or IO exception is rethrown unchecked, so handle needs no throws
			// clause.
			throw new RuntimeException( ex );
			
		} catch ( IOException ex ) {

			throw new RuntimeException( ex );
			
		} catch ( TransformerException ex ) {

			throw new RuntimeException( ex );
			
		}
		
	}

	/**
	 * Writes the XML row and then the JSON row in one paragraph. Both rows share the textarea
	 * "reply"+index and the div "reply"+index+"Meta". The index keeps Example 1 and Example 2 from
	 * sharing ids.
	 */
	private void createUrlExample( Html html, String url, CrudAction action, int index ) {
		html.s( "p" );
		
		createUrlExample( html, url, action, index, false );
		createUrlExample( html, url, action, index, true );
		
		html.text( "Reply" ).br();
		html.s( "table" ).s( "tr" ).s( "td" );		
		html.empty( "textarea", "cols=60", "rows=15", "id=reply" + index ).br();
		html.e( "td" ).s( "td", "style=vertical-align:top;" );
		html.tag( "div", "id=reply" + index + "Meta" ).end();
		html.e( "td" ).e( "tr" ).e( "table" );
		html.e( "p" );
	}
	
	private void createUrlExample( Html html,
								   String url,
								   CrudAction action,
								   int index,
								   boolean json ) {
		
		// The format segment of the URL becomes xml or json.
		url = J.replace( url, "{format}", json ? "json" : "xml" );
		// The field id combines format and index, so JSON for example 2 is "urlj2". The onclick
		// below refers to it by that name.
		String fieldId = "url" + (json ? "j" : "x") + index;
		html.text( "Request URL for " + (json ? "JSON" : "XML") + " data" ).br();
		html.empty( "input", "type=text", "size=200", "id=" + fieldId, " value=" + url ).br();
		html.empty( "input", "type=button",
		                     "value=" + action.getHttpMethod(),
		                     "onclick=RestApiDoc.ajax({ contentType: '" + (json ? "json" : "xml") + "', " +
		                                                " method: '" + action.getHttpMethod() + "', " +
		                                                "urlField: '" + fieldId + "', " +
		                                                "dataField: 'nothing', " +
		                                                "replyField: 'reply" + index + "' " +
		                                                 "});" ).br();
		
	}

	/**
	 * Primitive types, and types outside the two API package prefixes, get a plain row with the
	 * simple name; int shows as "int" and java.util.List as "List". Only API types link to their
	 * class page under classRootUrl.
	 */
	private void classLink( Html html, String name, Class<?> parameterType, String classRootUrl ) {

		if ( parameterType.isPrimitive() ||
		  ( !parameterType.getName().startsWith( "de.projectile.api" ) &&
		    !parameterType.getName().startsWith( "com.cyteto.v20.rest.modules" ) ) ) {
		
			html.row( name, parameterType.getSimpleName() );
			return;
			
		}

		String url = url( classRootUrl, parameterType.getName() );

		Tag link = html.tag( "a", "href=" + url ).add( parameterType.getSimpleName() );
		html.row( name, link );
		
	}
	
	/**
	 * A null type gives a "-" row. Otherwise the row links under xsdRootUrl to "down" or "up" plus
	 * the class name, labelled with the simple name and "Downstream" or "Upstream".
	 */
	private void xsdLink( Html html, String name, Class<?> parameterType, String xsdRootUrl, boolean down ) {

		if ( parameterType != null ) {
		
			String url = url( xsdRootUrl, down ? "down" : "up", parameterType.getName() );
	
			Tag link = html.tag( "a", "href=" + url ).add( parameterType.getSimpleName() + " " + (down ? "Downstream" : "Upstream") );
			html.row( name, link );

		} else {
			
			html.row( name, "-" );
			
		}
		
	}
	
}
