/*
 * Marker token that records only the simple class name of a nested token being closed. It is
 * serialised as element X with an attribute named nested, and Transformer uses the name to find
 * the matching open token.
 */
package com.cyteto.v20.format.writer.chameleon;

import com.cyteto.v20.format.NestedToken;
import com.cyteto.v20.format.Token;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("X")
class Closer extends Token {
	
	
	
	@XStreamAsAttribute
	@XStreamAlias("nested")
	private String nestedTokenType;
	
	
	
	protected Closer( final NestedToken nestedToken ) {
		
		// Only the simple name is kept, so two nested token classes with the same simple name in
		// different packages are treated as the same type.
		this.nestedTokenType = nestedToken.getClass().getSimpleName();
		
	}
	
	
	public String getNestedTokenType() {
		
		return nestedTokenType;
		
	}

}
