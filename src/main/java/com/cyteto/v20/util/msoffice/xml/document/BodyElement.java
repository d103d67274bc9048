package com.cyteto.v20.util.msoffice.xml.document;

/**
 * Marker for anything that may sit directly inside w:body, such as Paragraph.
 */
public interface BodyElement {

	// nothing - a marker

}
