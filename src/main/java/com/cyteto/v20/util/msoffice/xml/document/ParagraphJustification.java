/*
 * Maps w:jc; val takes a Justification constant written by its name, such as center.
 */
package com.cyteto.v20.util.msoffice.xml.document;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

public class ParagraphJustification {

	@XStreamAsAttribute
	@XStreamAlias("w:val")
	public Justification val;

}
