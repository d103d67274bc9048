package com.cyteto.v20.util.xsd;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * An element declaration. Occurrence limits stay unwritten (schema default 1) until set.
 */
@XStreamAlias( "xsd:element" )
public class XsdElement {



	@XStreamAsAttribute
	private String name;


	@XStreamAsAttribute
	private String type;


	@XStreamAsAttribute
	private Integer minOccurs;


	@XStreamAsAttribute
	private String maxOccurs;



	public XsdElement( String name, String type ) {
		this.name = name;
		this.type = type;
	}



	public void setMinOccurrence( int minOccurrence ) {
		this.minOccurs = minOccurrence;
	}



	/**
	 * @param maxOccurrence the maximum, or a negative number for unbounded
	 */
	public void setMaxOccurrence( int maxOccurrence ) {
		this.maxOccurs = maxOccurrence < 0 ? "unbounded" : "" + maxOccurrence;
	}



}
