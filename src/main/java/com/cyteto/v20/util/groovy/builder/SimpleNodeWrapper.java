package com.cyteto.v20.util.groovy.builder;

import groovy.util.Node;

import java.util.List;

/**
 * Presents a Groovy Node tree (e.g. from NodeBuilder or XmlParser) as SimpleNode tree. The
 * tree is copied when the wrapper is created: the node name becomes the type, its attributes
 * the attributes, child nodes the children and plain text content the value.
 */
public class SimpleNodeWrapper extends SimpleNode {



	public SimpleNodeWrapper( Node node ) {

		setType( String.valueOf( node.name() ) );
		setAttributes( node.attributes() );

		Object value = node.value();
		if ( value instanceof List ) {
			StringBuilder text = null;
			for ( Object child : (List<?>) value ) {
				if ( child instanceof Node ) {
					getChildren().add( new SimpleNodeWrapper( (Node) child ) );
				} else if ( child != null ) {
					text = text == null ? new StringBuilder() : text;
					text.append( child );
				}
			}
			if ( text != null ) {
				setValue( text.toString() );
			}
		} else if ( value != null ) {
			setValue( value.toString() );
		}

	}



}
