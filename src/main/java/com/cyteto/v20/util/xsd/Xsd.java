/*
 * Models an XML Schema document as annotated fields that XStream serializes directly. The class
 * maps to xsd:schema, and two string fields become attributes on it. The element, complex type and
 * simple type lists are written inline with no wrapper elements. Callers build the tree through
 * the add methods and then format it.
 */
package com.cyteto.v20.util.xsd;

import com.cyteto.v20.util.xml.XStreamFile;
import com.cyteto.v20.util.xml.XStreamUtils;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

@XStreamAlias( "xsd:schema" )
public class Xsd {



	@XStreamAlias( "xmlns:xsd" )
	@XStreamAsAttribute
	String xmlns = "http://www.w3.org/2001/XMLSchema";


	@XStreamAlias( "elementFormDefault" )
	@XStreamAsAttribute
	String elementFormDefault = "unqualified";


	/**
	 * Stays null until the first add; XStream skips null fields, so an empty schema has no child
	 * elements.
	 */
	@XStreamImplicit
	private List<XsdElement> elements;


	@XStreamImplicit
	private List<ComplexType> complexTypes;


	@XStreamImplicit
	private List<SimpleType> simpleTypes;



	/**
	 * Builds a fresh XStream on every call. The header always declares UTF-8, whatever encoding
	 * the writer really uses, and the writer is closed afterwards.
	 */
	public void format( Writer out ) throws IOException {

		final Charset charset = Charset.forName( "UTF-8" );
		final XStream xstream = XStreamUtils.createXStream();
		xstream.processAnnotations( Xsd.class );

		XStreamFile.toXml( xstream, out, this, charset );

	}




	/**
	 * Creates the type, appends it, and returns it so the caller can keep configuring it.
	 */
	public ComplexType addComplexType( String name, ComplexKind kind ) {
		var complex = new ComplexType( name, kind );
		addComplexType( complex );
		return complex;
	}



	public XsdElement addElement( String name, String type ) {
		var element = new XsdElement( name, type );
		addElement( element );
		return element;
	}



	public void addElement( XsdElement element ) {
		if ( elements == null ) {
			elements = new ArrayList<>();
		}
		elements.add( element );
	}



	public void addComplexType( ComplexType type ) {
		if ( complexTypes == null ) {
			complexTypes = new ArrayList<>();
		}
		complexTypes.add( type );
	}




	/**
	 * Closing a StringWriter has no effect, so the buffer can still be read after format closes
	 * it.
	 */
	public String format() throws IOException {
		var out = new StringWriter();
		format( out );
		return out.toString();
	}


	public void addSimpleType( SimpleType type ) {
		if ( simpleTypes == null ) {
			simpleTypes = new ArrayList<>();
		}
		simpleTypes.add( type );
	}



}
