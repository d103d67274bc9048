package com.cyteto.v20.util.html;

import java.util.ArrayList;
import java.util.List;

/**
 * An HTML element with attributes and content (text and child elements). toString() gives the
 * whole element; end() writes it to the Html it was made by.
 * <p>
 * Attributes are given as "name=value"; null and empty attributes are skipped, and an attribute
 * without '=' is written without value.
 */
public class Tag {



	private final Html html;

	private final Tag parent;

	private final String name;

	private final List<String[]> attributes = new ArrayList<String[]>();

	/** Text content (String) and child elements (Tag), in order. */
	private final List<Object> content = new ArrayList<Object>();



	public Tag( Html html, Tag parent, String name, String... attributes ) {

		this.html = html;
		this.parent = parent;
		this.name = name;
		if( attributes != null ) {
			for( String attribute : attributes ) {
				if( attribute == null || attribute.length() == 0 ) {
					continue;
				}
				int index = attribute.indexOf( '=' );
				if( index == -1 ) {
					this.attributes.add( new String[] { attribute, null } );
				}
				else {
					this.attributes.add( new String[] { attribute.substring( 0, index ), attribute.substring( index + 1 ) } );
				}
			}
		}

	}



	/**
	 * Adds text to the content. The text is written as it is (no escaping).
	 */
	public Tag add( String text ) {

		if( text != null ) {
			content.add( text );
		}
		return this;

	}



	/**
	 * Adds a child element and returns it.
	 */
	public Tag add( String name, String... attributes ) {

		Tag child = new Tag( html, this, name, attributes );
		content.add( child );
		return child;

	}



	/**
	 * Writes the whole element to the Html this tag was made by and returns that Html. A child
	 * element is written with its parent, so for it this only returns the Html.
	 */
	public Html end() {

		if( parent == null && html != null ) {
			html.print( toString() );
		}
		return html;

	}



	public String toStringStart() {

		StringBuilder result = new StringBuilder( "<" ).append( name );
		for( String[] attribute : attributes ) {
			result.append( ' ' ).append( attribute[ 0 ] );
			if( attribute[ 1 ] != null ) {
				result.append( "=\"" ).append( attribute[ 1 ].replace( "\"", "&quot;" ) ).append( '"' );
			}
		}
		return result.append( '>' ).toString();

	}



	@Override
	public String toString() {

		StringBuilder result = new StringBuilder( toStringStart() );
		for( Object item : content ) {
			result.append( item );
		}
		return result.append( "</" ).append( name ).append( '>' ).toString();

	}

}
