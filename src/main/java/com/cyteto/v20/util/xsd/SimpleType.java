package com.cyteto.v20.util.xsd;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * A named simple type, either a union of other types or a restriction of a base type.
 */
@XStreamAlias( "xsd:simpleType" )
public class SimpleType {



	/**
	 * Name of the type that allows only the empty string.
	 */
	private static final String EMPTY_STRING_TYPE = "EmptyStringType";



	@XStreamAsAttribute
	private String name;


	@XStreamAlias( "xsd:union" )
	private Union union;


	@XStreamAlias( "xsd:restriction" )
	private Restriction restriction;



	private SimpleType( String name ) {
		this.name = name;
	}



	/**
	 * A type that allows a value of the given type or the empty string. The schema must also hold
	 * the type made by createEmptyStringType.
	 */
	public static SimpleType createTypeOrEmptyString( String name, String type ) {
		var simpleType = new SimpleType( name );
		simpleType.union = new Union( type + " " + EMPTY_STRING_TYPE );
		return simpleType;
	}



	/**
	 * A string type of length 0.
	 */
	public static SimpleType createEmptyStringType() {
		var simpleType = new SimpleType( EMPTY_STRING_TYPE );
		simpleType.restriction = new Restriction( "xsd:string", new Facet( "0" ) );
		return simpleType;
	}



	private static class Union {

		@XStreamAsAttribute
		private String memberTypes;

		Union( String memberTypes ) {
			this.memberTypes = memberTypes;
		}

	}



	private static class Restriction {

		@XStreamAsAttribute
		private String base;

		@XStreamAlias( "xsd:length" )
		private Facet length;

		Restriction( String base, Facet length ) {
			this.base = base;
			this.length = length;
		}

	}



	private static class Facet {

		@XStreamAsAttribute
		private String value;

		Facet( String value ) {
			this.value = value;
		}

	}



}
