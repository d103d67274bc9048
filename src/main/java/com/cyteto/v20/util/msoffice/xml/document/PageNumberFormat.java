/*
 * Values of the w:fmt attribute of page numbering, written by constant name.
 */
package com.cyteto.v20.util.msoffice.xml.document;

public enum PageNumberFormat {
	
	cardinalText,
	decimal,
	decimalEnclosedCircle,
	decimalEnclosedFullstop,
	decimalEnclosedParen,
	decimalZero,
	lowerLetter,
	lowerRoman,
	none,
	ordinalText,
	upperLetter,
	upperRoman

}
