/*
 * A Groovy builder that turns builder calls into a tree of SimpleNode objects. Each createNode
 * variant makes a new node, stores the type and any value as strings, and keeps any attribute map
 * as given. BuilderSupport then links each child to its parent through setParent.
 */
package com.cyteto.v20.util.groovy.builder;

import groovy.util.BuilderSupport;

import java.util.Map;

public class SimpleBuilder extends BuilderSupport {



	protected Object createNode( Object type ) {

		SimpleNode node = new SimpleNode();
		node.setType( type.toString() );
		return node;

	}



	protected Object createNode( Object type, Object value ) {

		SimpleNode node = new SimpleNode();
		node.setType( type.toString() );
		node.setValue( value.toString() );
		return node;

	}



	protected Object createNode( Object type, Map attributes ) {

		SimpleNode node = new SimpleNode();
		node.setType( type.toString() );
		node.setAttributes( attributes );
		return node;

	}



	protected Object createNode( Object type, Map attributes, Object value ) {

		SimpleNode node = new SimpleNode();
		node.setType( type.toString() );
		node.setAttributes( attributes );
		node.setValue( value.toString() );
		return node;

	}




	/**
	 * Both arguments must be nodes made by this builder, or the casts fail.
	 */
	protected void setParent( Object parent, Object child ) {

		( (SimpleNode)parent ).getChildren().add( (SimpleNode)child );

	}

}
