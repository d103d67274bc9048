/*
 * Section start kinds for w:type val, written by constant name.
 */
package com.cyteto.v20.util.msoffice.xml.document;

public enum SectionTypeValue {
	
	continuous,
	evenPage,
	nextColumn,
	nextPage,
	oddPage

}
