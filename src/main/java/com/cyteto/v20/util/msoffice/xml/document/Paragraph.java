/*
 * A w:p body element: optional paragraph properties, then its paragraph elements inline in list
 * order.
 */
package com.cyteto.v20.util.msoffice.xml.document;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias("w:p")
public class Paragraph implements BodyElement {

	@XStreamAsAttribute
	@XStreamAlias("w:pPr")
	public ParagraphProperties paragraphProperties;
	
	
	@XStreamImplicit
	public List<ParagraphElement> elements = new ArrayList<>();


	public List<ParagraphElement> getElements() {
		// Recreates the list if deserialization left it null, so callers can always add to it.
		if ( elements == null )
			elements = new ArrayList<>();
		
		return elements;
	}
}
