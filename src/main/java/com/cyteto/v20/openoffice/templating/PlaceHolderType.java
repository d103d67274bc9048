package com.cyteto.v20.openoffice.templating;

/**
 * How the value of a placeholder is inserted: as plain text, as HTML or as a graphic whose file
 * the value names. Chosen with the placeholder option "Type=", e.g. "${Logo:Type=GRAPHIC}".
 */
public enum PlaceHolderType {
	DEFAULT,
	HTML,
	GRAPHIC;
}
