/*
 * Maps w:textDirection; val takes a TextDirectionValues constant written by name.
 */
package com.cyteto.v20.util.msoffice.xml.document;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

public class TextDirection {

	@XStreamAsAttribute
	@XStreamAlias("w:val")
	public TextDirectionValues val;

}
