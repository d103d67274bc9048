package com.cyteto.v20.util.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Easy-to-use wrapper for one element of an XML document.
 *
 * @see Xml as the companion class.
 */
public class XmlNode {



	private final Document document;
	private final Element element;



	public XmlNode( Document document, Element element ) {
		this.document = document;
		this.element = element;
	}



	public Element getElement() {
		return element;
	}



	public String getName() {
		return element.getTagName();
	}



	/**
	 * Appends a new child element.
	 *
	 * @return the new child
	 */
	public XmlNode add( String name ) {
		Element child = document.createElement( name );
		element.appendChild( child );
		return new XmlNode( document, child );
	}



	/**
	 * Appends a new child element holding only the given text.
	 *
	 * @return the new child
	 */
	public XmlNode addSimple( String name, String text ) {
		XmlNode child = add( name );
		child.setText( text );
		return child;
	}



	/**
	 * Appends the given nodes as children. Nodes of another document are copied into this one.
	 */
	public void addAll( Iterable<? extends Node> nodes ) {
		for ( Node node : nodes ) {
			if ( node.getOwnerDocument() != document ) {
				node = document.importNode( node, true );
			}
			element.appendChild( node );
		}
	}



	public void addComment( String comment ) {
		element.appendChild( document.createComment( comment ) );
	}



	public void setAttribute( String name, String value ) {
		element.setAttribute( name, value );
	}



	/**
	 * Replaces the content of the element with the text. Null leaves it empty.
	 */
	public void setText( String text ) {
		element.setTextContent( text == null ? "" : text );
	}



	public String getText() {
		return element.getTextContent();
	}



	/**
	 * Sets the schema for a document without target namespace (xsi:noNamespaceSchemaLocation).
	 */
	public void setSchemaLocation( String schemaUri ) {
		element.setAttributeNS( XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:xsi",
				XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI );
		element.setAttributeNS( XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, "xsi:noNamespaceSchemaLocation",
				schemaUri );
	}



	/**
	 * @return the number of child elements
	 */
	public int size() {
		return getChildElements().size();
	}



	/**
	 * @return the child element at the given position, counting elements only
	 */
	public XmlNode getChild( int index ) {
		return new XmlNode( document, getChildElements().get( index ) );
	}



	/**
	 * @return the direct child elements with the given name, in document order
	 */
	public List<XmlNode> findChildren( String name ) {
		List<XmlNode> result = new ArrayList<>();
		for ( Element child : getChildElements() ) {
			if ( child.getTagName().equals( name ) ) {
				result.add( new XmlNode( document, child ) );
			}
		}
		return result;
	}



	private List<Element> getChildElements() {
		List<Element> result = new ArrayList<>();
		NodeList nodes = element.getChildNodes();
		for ( int i = 0; i < nodes.getLength(); i++ ) {
			if ( nodes.item( i ) instanceof Element ) {
				result.add( (Element) nodes.item( i ) );
			}
		}
		return result;
	}



}
