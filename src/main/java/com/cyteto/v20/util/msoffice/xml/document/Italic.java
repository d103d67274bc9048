package com.cyteto.v20.util.msoffice.xml.document;

/**
 * Like Bold: no fields, so w:i carries no attributes and counts by presence.
 */
public class Italic {

	// Just as a feature
	
}
