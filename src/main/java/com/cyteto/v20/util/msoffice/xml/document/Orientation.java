/*
 * Values of the page size w:orient attribute, written by name.
 */
package com.cyteto.v20.util.msoffice.xml.document;

public enum Orientation {

	landscape,
	portrait

}
