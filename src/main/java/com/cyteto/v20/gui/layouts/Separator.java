package com.cyteto.v20.gui.layouts;

/**
 * What separates a field row from the row above (or below): a line or an empty space. The
 * marker is how the separator is written in a text layout, one line of its own.
 */
public enum Separator {

	Line( "----------" ),

	Space( "" );

	private final String marker;

	private Separator( String marker ) {
		this.marker = marker;
	}

	public String getMarker() {
		return marker;
	}

}
