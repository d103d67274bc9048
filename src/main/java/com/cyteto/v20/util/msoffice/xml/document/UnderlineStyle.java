/*
 * Underline style values whose XML text comes from toString: name() unless an alternative name was
 * given.
 */
package com.cyteto.v20.util.msoffice.xml.document;

import com.cyteto.v20.util.msoffice.OoxmlEnum;

public enum UnderlineStyle implements OoxmlEnum {

	single,
	words,

	// "double" is a Java keyword and cannot be a constant name
	doubleLine("double"),

	thick,
	dotted,
	dottedHeavy,
	dash,
	dashedHeavy,
	dashLong,
	dashLongHeavy,
	dotDash,
	dashDotHeavy,
	dotDotDash,
	dashDotDotHeavy,
	wave,
	wavyHeavy,
	wavyDouble,
	none;


	private String alternativeName;


	UnderlineStyle() {

	}


	UnderlineStyle( String alternativeName ) {
		this.alternativeName = alternativeName;
	}


	@Override
	public String toString() {
		// Example: single gives single and doubleLine gives double; only doubleLine sets an
		// alternative.
		return alternativeName == null ? name() : alternativeName;
	}

}
