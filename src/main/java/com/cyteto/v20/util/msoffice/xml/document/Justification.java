/*
 * Values of the w:jc val attribute, written by constant name.
 */
package com.cyteto.v20.util.msoffice.xml.document;

public enum Justification {
	
	start,
	end,
	center,
	both,
	distribute

}
