package com.cyteto.v20.util.msoffice.xml.document;

/**
 * Marker for children of w:p, such as Run, so one list can mix types.
 */
public interface ParagraphElement {

	// nothing - a marker

}
