/*
 * Maps the w:formProt element; val is a Boolean, so null leaves the attribute out.
 */
package com.cyteto.v20.util.msoffice.xml.document;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

public class FormProtected {

	@XStreamAsAttribute
	@XStreamAlias("w:val")
	public Boolean val; // enable/disable form protection
	
}
