/*
 * Serves the XML schema of an API class as text/xml. The "className" attribute picks the class, or
 * "noentity" picks a reply without content, and "direction" chooses between the reply side and the
 * request side. Classes outside the API packages, or ones that cannot be loaded, get a 404, and an
 * IOException while formatting the schema gets a 500.
 */
package com.cyteto.v20.rest.doc;

import com.cyteto.bsm.api.rest.Reply;
import com.cyteto.bsm.api.rest.StatusCode;
import com.cyteto.v20.J;
import com.cyteto.v20.rest.ModuleContainer;

import java.io.IOException;
import java.util.Collection;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Status;

/**
 * XML schema of the replies (direction "down") or the request entries ("up") of an API class (path
 * attribute "className"; "noentity" for replies without entries).
 */
public class XsdDoc extends AbstractDoc {

	public XsdDoc( Context context,
	           ModuleContainer moduleContainer,
	           String title,
	           Collection<String> apiPackages ) {

		super( context, moduleContainer, title, apiPackages );

	}

	public void handle( Request request, Response response ) {

		String direction = J.safe( (String) request.getAttributes().get( "direction" ) );
		String className = J.safe( (String) request.getAttributes().get( "className" ) );
		// Exact, case-sensitive match: any other value gives the request ("up") schema.
		boolean down = direction.equals( "down" );

		Reply<Object> reply;
		if ( className.equals( "noentity" ) ) {

			reply = new Reply<Object>( StatusCode.OK, null );

		} else {

			Class<?> cls = null;
			// Checked before Class.forName so no class outside the API packages is loaded; with
			// the package com.example.api, "com.example.api.Caption" passes but
			// "com.example.apix.Caption" does not.
			if ( isApi( className ) ) {
				try {
					cls = Class.forName( className );
				} catch ( ClassNotFoundException ex ) {
					// answered as not found below
				}
			}
			if ( cls == null ) {
				response.setStatus( Status.CLIENT_ERROR_NOT_FOUND, "Class '" + className + "' not found" );
				return;
			}
			reply = new Reply<Object>( cls, null );

		}

		try {

			response.setEntity( reply.createXsd( down ).format(), MediaType.TEXT_XML );

		} catch ( IOException ex ) {

			response.setStatus( Status.SERVER_ERROR_INTERNAL, ex.getMessage() );

		}

	}

}
