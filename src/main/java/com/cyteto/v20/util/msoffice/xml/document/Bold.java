package com.cyteto.v20.util.msoffice.xml.document;

/**
 * Has no fields, so w:b carries no attributes and counts by presence alone.
 */
public class Bold {

	// Just as a feature
	
}
