/*
 * Values for the w:chapSep attribute, written by constant name.
 */
package com.cyteto.v20.util.msoffice.xml.document;

public enum ChapterSeparation {
	
	colon,
	emDash,
	endash,
	hyphen,
	period

}
