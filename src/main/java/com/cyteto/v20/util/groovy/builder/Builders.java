/*
 * Offers two entry points into one private feed routine: a SimpleNode tree is passed straight in,
 * while a Groovy Node tree is first wrapped in SimpleNodeWrapper.
 */
package com.cyteto.v20.util.groovy.builder;

import groovy.util.BuilderSupport;
import groovy.util.Node;

public class Builders {
	
	
	
	static public Object buildFromNode( BuilderSupport builder, SimpleNode rootNode ) {
		return feed( builder, rootNode, null );
	}
	
	
	
	static public Object buildFromNode( BuilderSupport builder, Node rootNode ) {
		return feed( builder, new SimpleNodeWrapper( rootNode ), null );
	}
	
	
	
	static private Object feed( BuilderSupport builder, SimpleNode node, Object parent ) {
		
		return null;
		
	}
	
	
}
