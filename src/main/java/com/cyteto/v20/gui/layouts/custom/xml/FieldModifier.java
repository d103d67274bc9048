package com.cyteto.v20.gui.layouts.custom.xml;

/**
 * Single character prefixes of a field name in the text rows of a layout, e.g. "*Name" for a
 * required field. Declared outermost first: LayoutXml writes Secret in front of Required, and so
 * on down to Fullwidth next to the name, and reads them back in this order.
 */
public enum FieldModifier {

	Secret( '$' ),

	Required( '*' ),

	ReadOnly( '#' ),

	Hidden( '~' ),

	Fullwidth( '+' );

	private final char modifier;

	private FieldModifier( char modifier ) {
		this.modifier = modifier;
	}

	public char modifier() {
		return modifier;
	}

}
