/*
 * Holds the w:body content for XStream: body elements written inline in list order, followed by
 * optional section properties.
 */
package com.cyteto.v20.util.msoffice.xml.document;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias("w:body")
public class Body {


	@XStreamImplicit
	public List<BodyElement> paragraphs = new ArrayList<>();


	@XStreamAlias("w:sectPr")
	public SectionProperties sectionProperties;


	public List<BodyElement> getParagraphs() {
		// Recreates the list when deserialization left it null.
		if ( paragraphs == null )
			paragraphs = new ArrayList<>();

		return paragraphs;
	}

}
