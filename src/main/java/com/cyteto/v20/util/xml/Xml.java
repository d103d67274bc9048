/*
 * Keeps a DOM Document together with an XmlNode view of its root element, and serializes the
 * document to a writer or string in a given XmlStyle. Documents come either empty from a builder
 * or from parsing an InputSource. Parsing via a factory can harden that factory against external
 * entities. setRoot keeps the document's first child and the root field in step.
 */
package com.cyteto.v20.util.xml;

import com.cyteto.v20.application.EmergencyFlags;
import com.cyteto.v20.util.XMLUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Easy-to-use wrapper for XML.
 *
 * @see XmlNode as the companion class.
 *
 */
public class Xml {


	private Document document;
	/**
	 * Null when the document's first child is not an element.
	 */
	private XmlNode root;



	/**
	 * Only the first child is inspected: if it is a comment or processing instruction, root stays
	 * null even when an element follows.
	 */
	public Xml( Document doc ) {
		this.document = doc;

		Node firstChild = doc.getFirstChild();
		if ( firstChild != null && firstChild instanceof Element ) {
			root = new XmlNode( doc, (Element) firstChild );
		}
	}



	public Xml( DocumentBuilderFactory factory ) throws ParserConfigurationException {
		this( factory.newDocumentBuilder() );
	}



	public Xml( DocumentBuilder builder ) throws ParserConfigurationException {
		this( builder.newDocument() );
	}



	public Xml() throws ParserConfigurationException {
		this( XMLUtils.createDocumentBuilderFactory() );
	}



	public void format( Writer out, XmlStyle style ) throws IOException, TransformerException {
		XMLUtils.writeXml( document, out, style );
	}



	public String format( XmlStyle style ) throws IOException, TransformerException {
		StringWriter out = new StringWriter();
		format( out, style );
		return out.toString();
	}



	public String format() throws IOException, TransformerException {
		return format( XmlStyle.DEFAULT() );
	}


	@Override
	public String toString() {
		// Returns whatever the DOM implementation's toString gives; use format for the markup.
		return document.toString();
	}



	public XmlNode setRoot( String rootName ) {
		// The element is created by this document, so it can be appended without importing it.
		return setRoot( document.createElement( rootName ) );
	}



	public XmlNode setRoot( Element e ) {
		XmlNode node = new XmlNode( document, e );
		return setRoot( node );
	}



	/**
	 * Removes the first child, whatever its node type, before appending. Under DOM rules, an
	 * element from another document makes appendChild throw WRONG_DOCUMENT_ERR.
	 */
	public XmlNode setRoot( XmlNode newRoot ) {
		this.root = newRoot;
		Node oldRoot = document.getFirstChild();
		if ( oldRoot != null ) {
			document.removeChild( oldRoot );
		}
		document.appendChild( newRoot.getElement() );
		return newRoot;
	}



	public XmlNode getRoot() {
		return root;
	}



	public Document getDocument() {
		return document;
	}


	/**
	 * The node is created but not attached; the caller must append it somewhere.
	 */
	public XmlNode create( String name ) {
		XmlNode node = new XmlNode( document, document.createElement( name ) );
		return node;
	}


	public static Xml parse( InputSource inputSource )
			throws SAXException, IOException, ParserConfigurationException {
		return parse(
				XMLUtils.createDocumentBuilderFactory(),
				inputSource );
	}


	public static Xml parse( DocumentBuilderFactory dbf, InputSource inputSource )
			throws SAXException, IOException, ParserConfigurationException {
		// The XXE hardening changes the passed factory itself, so later uses of that factory keep
		// it.
		if ( EmergencyFlags.xmlXXEPrevention ) {
			XMLUtils.preventXXE( dbf );
		}

		return parse( dbf.newDocumentBuilder(), inputSource );
	}


	/**
	 * No XXE setting is applied here; the builder is used exactly as configured.
	 */
	public static Xml parse( DocumentBuilder builder, InputSource inputSource )
			throws SAXException, IOException {
		Document document = builder.parse( inputSource );
		return new Xml( document );
	}



	/**
	 * Needs a root: with none, getRoot returns null and this throws NullPointerException.
	 */
	public void setSchemaLocation( String schemaUri ) {
		getRoot().setSchemaLocation( schemaUri );
	}



}
