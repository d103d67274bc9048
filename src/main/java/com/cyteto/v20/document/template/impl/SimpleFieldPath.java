/*
 * Holds a field path as a list of its non-empty dot-separated names and writes them back joined by
 * dots. Equality and hash code depend only on that list, so "a..b" and "a.b" are equal paths.
 * Callers can read the names by index or iterate over them, but cannot change them.
 */
package com.cyteto.v20.document.template.impl;

import com.cyteto.v20.document.template.FieldPath;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * FieldPath parsed from its dotted text form, e.g. <tt>MyLinkField.MyField</tt>.
 */
public class SimpleFieldPath implements FieldPath, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Never holds an empty string, so every stored name is a real path step.
	 */
	private final List<String> elements = new ArrayList<String>();

	/**
	 * Splits the path at every dot; empty elements (leading, trailing or double dots) are dropped.
	 */
	public SimpleFieldPath( String path ) {
		if( path != null ) {
			// The dot is escaped because split takes a regular expression; "a..b" splits into "a",
			// "" and "b".
			for( String element : path.split( "\\." ) ) {
				if( element.length() > 0 )
					elements.add( element );
			}
		}
	}

	@Override
	public int size() {
		return elements.size();
	}

	@Override
	public String get( int index ) {
		return elements.get( index );
	}

	@Override
	public Iterator<String> iterator() {
		// The iterator runs over an unmodifiable view, so its remove() throws instead of changing
		// the path.
		return Collections.unmodifiableList( elements ).iterator();
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		for( String element : elements ) {
			// A dot goes before every name except the first; ".a..b." prints as "a.b".
			if( result.length() > 0 )
				result.append( '.' );
			result.append( element );
		}
		return result.toString();
	}

	@Override
	public boolean equals( Object o ) {
		// Only another SimpleFieldPath with the same names is equal, even if another FieldPath has
		// the same names.
		return o instanceof SimpleFieldPath && elements.equals( ( (SimpleFieldPath)o ).elements );
	}

	@Override
	public int hashCode() {
		return elements.hashCode();
	}

}
