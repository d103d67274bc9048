/*
 * Supplies the helpers that every API resource shares. It gathers the caller's identity from the
 * request, renders a reply object as JSON, HTML, binary or XML according to a format string, and
 * decodes route attributes. BsmApiResource builds on these: representation picks the renderer, and
 * binary may answer with an error status and a null representation instead.
 */
package com.cyteto.v20.rest.restlet;

import com.cyteto.bsm.api.rest.Reply;
import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.pojo.CanCreateMimeTypeData;
import com.cyteto.v20.pojo.CanCreateXML;
import com.cyteto.v20.rest.apps.ApplicationKeys;
import com.cyteto.v20.util.exception.ExceptionUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;

import org.restlet.Request;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.resource.ServerResource;
import org.restlet.security.User;

public abstract class BsmResource extends ServerResource {

    /**
     * Reads the clientId route attribute and the identifier of the user that the verifier attached
     * to the client info. An x-application-key header value that passes the J.notEmpty check
     * replaces the application key taken from the cookie.
     */
    public AuthenticationInfo getAuthenticationInfo() {

        Request request = getRequest();

        String clientId = J.safe((String)request.getAttributes().get("clientId"));

        User user = request.getClientInfo().getUser();

        String cookieName = ApplicationKeys.getCookieName();
        String applicationKey = RestletUtils.getTokenFromCookie( request, cookieName );
        String headerKey = RestletUtils.getTokenFromHeaders( request, "x-application-key" );
        if( J.notEmpty( headerKey ) ) {
            applicationKey = headerKey;
        }

        AuthenticationInfo context = new AuthenticationInfo(
                clientId, user.getIdentifier(), applicationKey );

        return context;
    }

    /**
     * Only the first letter of the lowercased format decides: "json" or "J" give JSON, "html"
     * gives HTML and "bin" gives binary. Anything else, including an empty string, gives XML,
     * where the bean must implement CanCreateXML or the cast throws ClassCastException.
     */
    public Representation representation( String format, Object bean, Application application ) {
        if( format.toLowerCase().startsWith("j") ) {
            return json( bean );
        } else if( format.toLowerCase().startsWith("h") ) {
            return html( bean );
        } else if( format.toLowerCase().startsWith("b") ) {
            return binary( bean, application );
        } else {
            return xml( (CanCreateXML) bean );
        }
    }

    public Representation xml( CanCreateXML bean ) {
        Date modificationDate = new Date();
        return new XmlRepresentation( bean, modificationDate, modificationDate );
    }

    public Representation html( Object bean ) {
        Date modificationDate = new Date();
        return new HtmlRepresentation( bean, modificationDate, modificationDate );
    }

    public Representation binary( Object bean, Application application ) {

        // A Reply is unwrapped first. An error reply without an entity becomes a 404 carrying the
        // reply's message, or else its status code's message. A reply whose entity can produce
        // MIME data is replaced by that entity.
        if( bean instanceof Reply ) {
            Reply reply = (Reply) bean;
            Object entity = reply.getEntity();

            if( entity == null && reply.isError() ) {

                String message = null;
                if( reply.getMessage() != null ) {
                    message = reply.getMessage();
                } else if( reply.getStatusCode() != null ) {
                    message = reply.getStatusCode().getMessage();
                }
                doError( Status.CLIENT_ERROR_NOT_FOUND, message );
                return null;

            } else if( entity != null && entity instanceof CanCreateMimeTypeData ) {
                bean = entity;
            }
        }

        if( bean instanceof CanCreateMimeTypeData ) {
            CanCreateMimeTypeData mime = (CanCreateMimeTypeData) bean;
            // The request's query parameters are handed to the data object before the
            // representation is built from it.
            mime.requestParameters(getQuery());
            try {
                return new MimeRepresentation( mime, application );
            } catch( Exception ex ) {
                doError( Status.CONNECTOR_ERROR_INTERNAL, ExceptionUtils.describe( ex ).toString( application ) );
                return null;
            }
        } else {
            // Like the other error branches, this returns null after setting the status through
            // doError.
            doError( Status.CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE, "This entity does not support binary data." );
            return null;
        }
    }

    public Representation json( Object bean ) {
        Date modificationDate = new Date();
        return new JsonRepresentation( bean, 2, modificationDate, modificationDate );
    }

    /**
     * First URL-decodes as UTF-8. Then, when encoding passes J.notNull, it re-reads the string's
     * bytes in that encoding as UTF-8: with ISO-8859-1, the two characters Ã© become é. Null input
     * returns null, and an unsupported encoding is logged while the value decoded so far is kept.
     */
    public String decode( String id, String encoding ) {

        if( id != null ) {

            try {
                id = URLDecoder.decode( id, "UTF-8" );
            } catch( UnsupportedEncodingException ex ) {
                BsmLogger.log( ex );
            }
            if( J.notNull( encoding ) ) {
                try {
                    id = new String( id.getBytes( encoding ), "UTF-8" );
                } catch( UnsupportedEncodingException ex ) {
                    BsmLogger.log( ex );
                }

            }
            return id;
        } else {
            return null;
        }
    }

}
