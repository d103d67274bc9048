/*
 * Handles a POST of XML: the body is parsed to find its root's schema location, the last two path
 * segments of that location pick the class and the direction, a Reply for that class creates the
 * XSD, and the body is validated against it. Each failure along the way becomes a reply, which is
 * returned in the format named by the route.
 */
package com.cyteto.v20.rest.restlet;

import com.cyteto.bsm.api.rest.Reply;
import com.cyteto.bsm.api.rest.StatusCode;
import com.cyteto.v20.J;
import com.cyteto.v20.util.xml.Xml;

import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.restlet.representation.Representation;
import org.restlet.resource.Post;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Validates posted XML against the schema its xsi:noNamespaceSchemaLocation names, as the
 * documentation links it: .../doc/xsd/{up|down}/{class name}, or "noentity" for replies without
 * entries. Only classes of the REST modules are looked up. The answer is a reply whose status is
 * OK or XML_ERROR.
 */
public class XmlValidator extends BsmResource {

	private static final String API_PACKAGE = "com.cyteto.v20.rest.";

	@Post
	public Representation validate( Representation entity ) {

		String format = J.safe( (String) getRequest().getAttributes().get( "format" ) );

		Reply<?> reply;
		try {
			// A request without a body is validated as empty text; exceptions from parsing or from
			// creating the schema end in the catch below as an error reply.
			String text = entity == null ? "" : entity.getText();
			reply = validate( text );
		} catch ( Exception ex ) {
			reply = new Reply<Object>( ex, null );
		}
		return representation( format, reply, null );
	}

	private Reply<?> validate( String text ) throws Exception {

		String schemaLocation = J.safe( getSchemaLocation( text ) );
		// Example: ".../doc/xsd/down/com.cyteto.v20.rest.modules.system.Echo" gives class name
		// "com.cyteto.v20.rest.modules.system.Echo" and direction "down".
		String className = J.afterLast( schemaLocation, "/" );
		String direction = J.afterLast( J.beforeLast( schemaLocation, "/" ), "/" );
		if ( J.isNull( className ) || J.isNull( direction ) ) {
			return new Reply<Object>( StatusCode.INVALID_PARAMETERS, "No schema location .../xsd/{up|down}/{class name} given" );
		}

		Reply<Object> schemaReply;
		if ( className.equals( "noentity" ) ) {
			schemaReply = new Reply<Object>( StatusCode.OK, null );
		} else if ( className.startsWith( API_PACKAGE ) ) {
			// Reached only for names with the prefix checked above, so Class.forName loads nothing
			// outside com.cyteto.v20.rest.
			schemaReply = new Reply<Object>( Class.forName( className ), null );
		} else {
			return new Reply<Object>( StatusCode.INVALID_PARAMETERS, "No API class: " + className );
		}
		// Any direction other than "down", "up" included, creates the XSD with false.
		String xsd = schemaReply.createXsd( direction.equals( "down" ) ).format();

		Schema schema = SchemaFactory.newInstance( XMLConstants.W3C_XML_SCHEMA_NS_URI )
				.newSchema( new StreamSource( new StringReader( xsd ) ) );
		try {
			schema.newValidator().validate( new StreamSource( new StringReader( text ) ) );
		} catch ( SAXException ex ) {
			// Only validation errors give XML_ERROR with the parser's message; other exceptions
			// leave this method.
			return new Reply<Object>( StatusCode.XML_ERROR, ex.getMessage() );
		}
		return Reply.ok( "XML is valid" );
	}

	private static String getSchemaLocation( String text ) throws Exception {
		Element root = Xml.parse( new InputSource( new StringReader( text ) ) ).getDocument().getDocumentElement();
		if ( root == null ) {
			return null;
		}
		return root.getAttributeNS( XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, "noNamespaceSchemaLocation" );
	}

}
