package com.cyteto.v20.util.msoffice.xml.document;

/**
 * Marker for children of w:r, such as Text, so one list can mix types.
 */
public interface RunElement {

	// nothing - a marker

}
