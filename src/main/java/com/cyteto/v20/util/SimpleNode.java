package com.cyteto.v20.util;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Read-only view of an XML element for configuration files: its name, text, attributes and child
 * elements. A parsed document stands for its root element.
 */
public class SimpleNode {

	private final Element element;

	private List<SimpleNode> children;


	public SimpleNode( Node node ) {
		if( node instanceof org.w3c.dom.Document ) {
			node = ( (org.w3c.dom.Document) node ).getDocumentElement();
		}
		this.element = (Element) node;
	}


	public String getName() {
		return element.getNodeName();
	}


	/**
	 * @return the trimmed text directly inside the element, without the text of its child elements
	 */
	public String getValue() {
		StringBuilder text = new StringBuilder();
		NodeList nodes = element.getChildNodes();
		for( int i = 0; i < nodes.getLength(); i++ ) {
			short type = nodes.item( i ).getNodeType();
			if( type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE ) {
				text.append( nodes.item( i ).getNodeValue() );
			}
		}
		return text.toString().trim();
	}


	public boolean hasAttribute( String name ) {
		return element.hasAttribute( name );
	}


	/**
	 * @return the attribute's value, or null if the element does not have it
	 */
	public String getAttribute( String name ) {
		return element.hasAttribute( name ) ? element.getAttribute( name ) : null;
	}


	/**
	 * @return the number of child elements
	 */
	public int size() {
		return getChildren().size();
	}


	/**
	 * @return the child element at index, in document order
	 */
	public SimpleNode get( int index ) {
		return getChildren().get( index );
	}


	/**
	 * @return the first child element with the given name, or null
	 */
	public SimpleNode get( String name ) {
		for( SimpleNode child : getChildren() ) {
			if( child.getName().equals( name ) ) {
				return child;
			}
		}
		return null;
	}


	private List<SimpleNode> getChildren() {
		if( children == null ) {
			children = new ArrayList<SimpleNode>();
			NodeList nodes = element.getChildNodes();
			for( int i = 0; i < nodes.getLength(); i++ ) {
				if( nodes.item( i ).getNodeType() == Node.ELEMENT_NODE ) {
					children.add( new SimpleNode( nodes.item( i ) ) );
				}
			}
		}
		return children;
	}

}
