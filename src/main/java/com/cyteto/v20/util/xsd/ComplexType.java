package com.cyteto.v20.util.xsd;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

/**
 * A named complex type. Depending on its kind it holds child elements (sequence or all) or
 * simple content; attributes come last, as the schema language requires.
 */
@XStreamAlias( "xsd:complexType" )
public class ComplexType {



	@XStreamAsAttribute
	private String name;


	@XStreamAlias( "xsd:sequence" )
	private Elements sequence;


	@XStreamAlias( "xsd:all" )
	private Elements all;


	@XStreamAlias( "xsd:simpleContent" )
	private SimpleContent simpleContent;


	@XStreamImplicit
	private List<Attribute> attributes;



	public ComplexType( String name, ComplexKind kind ) {
		this.name = name;
		if ( kind == ComplexKind.SEQUENCE ) {
			sequence = new Elements();
		} else if ( kind == ComplexKind.ALL ) {
			all = new Elements();
		} else {
			simpleContent = new SimpleContent();
		}
	}



	/**
	 * @return the child elements, or null for a type with simple content
	 */
	public Elements getElements() {
		return sequence != null ? sequence : all;
	}



	/**
	 * @return the simple content, or null for a type with child elements
	 */
	public SimpleContent getSimpleContent() {
		return simpleContent;
	}



	public void addAttribute( String name, String type ) {
		if ( attributes == null ) {
			attributes = new ArrayList<>();
		}
		attributes.add( new Attribute( name, type ) );
	}



	/**
	 * The child element declarations of a sequence or all group, in order.
	 */
	public static class Elements {

		@XStreamImplicit
		private List<XsdElement> elements;

		public XsdElement addElement( String name, String type ) {
			if ( elements == null ) {
				elements = new ArrayList<>();
			}
			var element = new XsdElement( name, type );
			elements.add( element );
			return element;
		}

	}



	@XStreamAlias( "xsd:attribute" )
	public static class Attribute {

		@XStreamAsAttribute
		private String name;

		@XStreamAsAttribute
		private String type;

		public Attribute( String name, String type ) {
			this.name = name;
			this.type = type;
		}

	}



	public static class SimpleContent {

		@XStreamAlias( "xsd:extension" )
		public Extension extension = new Extension();

	}



	/**
	 * Text of the base type, extended by attributes.
	 */
	public static class Extension {

		@XStreamAsAttribute
		public String base;

		@XStreamImplicit
		private List<Attribute> attributes;

		public void addAttribute( String name, String type ) {
			if ( attributes == null ) {
				attributes = new ArrayList<>();
			}
			attributes.add( new Attribute( name, type ) );
		}

	}



}
