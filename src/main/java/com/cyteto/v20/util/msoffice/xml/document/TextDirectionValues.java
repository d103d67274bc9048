/*
 * Text flow values for w:textDirection, written by constant name.
 */
package com.cyteto.v20.util.msoffice.xml.document;

public enum TextDirectionValues {
	
	btLr,
	lrTb,
	lrTbV,
	tbLrV,
	tbRl,
	tbRlV;

}
