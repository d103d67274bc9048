package com.cyteto.v20.util.groovy.builder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A node of a tree built by SimpleBuilder: a type, an optional text value, attributes and
 * ordered children. Attribute values are read as text.
 */
public class SimpleNode {



	private String type;
	private String value;
	private Map<String, Object> attributes = new HashMap<>();
	private List<SimpleNode> children = new ArrayList<>();



	public String getType() {
		return type;
	}



	public void setType( String type ) {
		this.type = type;
	}



	public String getValue() {
		return value;
	}



	public void setValue( String value ) {
		this.value = value;
	}



	/**
	 * Copies the given attributes; keys are taken by their text.
	 */
	@SuppressWarnings( "rawtypes" )
	public void setAttributes( Map attributes ) {
		this.attributes = new HashMap<>();
		if ( attributes != null ) {
			for ( Object entry : attributes.entrySet() ) {
				Map.Entry e = (Map.Entry) entry;
				this.attributes.put( String.valueOf( e.getKey() ), e.getValue() );
			}
		}
	}



	/**
	 * @return the text of the attribute, or null if it is not set
	 */
	public String getAttribute( String name ) {
		Object attribute = attributes.get( name );
		return attribute == null ? null : attribute.toString();
	}



	/**
	 * The live list of children; adding to it adds a child.
	 */
	public List<SimpleNode> getChildren() {
		return children;
	}



}
