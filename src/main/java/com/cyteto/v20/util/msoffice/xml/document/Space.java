package com.cyteto.v20.util.msoffice.xml.document;

/**
 * Mapped to xml:space; a value other than preserve fails reading.
 */
public enum Space {
	
	// presumably only one value, but theoretically there may be more. So in order to be
	// open for other values, we just announce that as the only possibility
	// (keeps leading and trailing spaces of the text)

	preserve

}
