/*
 * A w:r paragraph element: optional run properties, then its run elements such as text, inline in
 * list order.
 */
package com.cyteto.v20.util.msoffice.xml.document;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias("w:r")
public class Run implements ParagraphElement {

	@XStreamAsAttribute
	@XStreamAlias("w:rPr")
	public RunProperties runProperties;
	
	
	@XStreamImplicit
	public List<RunElement> elements = new ArrayList<>();
	
	
	public List<RunElement> getElements() {
		// Recreates the list if deserialization left it null.
		if ( elements == null )
			elements = new ArrayList<>();
		
		return elements;
	}
}
