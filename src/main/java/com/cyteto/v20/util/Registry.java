package com.cyteto.v20.util;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A tree of string values addressed by dotted paths, e.g. "user.42.clipboard.1". A path exists
 * once it was set, even to null; setting a path also creates its parents. Children are kept in the
 * order they were created.
 */
public class Registry implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Map<String, String> values = new LinkedHashMap<String, String>();

	private final Map<String, Set<String>> children = new LinkedHashMap<String, Set<String>>();


	public synchronized String get( String path ) {
		return values.get( path );
	}


	public synchronized boolean has( String path ) {
		return values.containsKey( path );
	}


	public synchronized void set( String path, String value ) {
		values.put( path, value );
		// Register the path with its parent, and the parent with its own parent, up to the root.
		String child = path;
		int dot = child.lastIndexOf( '.' );
		while( dot != -1 ) {
			String parent = child.substring( 0, dot );
			Set<String> names = children.get( parent );
			if( names == null ) {
				names = new LinkedHashSet<String>();
				children.put( parent, names );
			}
			names.add( child.substring( dot + 1 ) );
			if( values.containsKey( parent ) ) {
				break;
			}
			values.put( parent, null );
			child = parent;
			dot = child.lastIndexOf( '.' );
		}
	}


	/**
	 * Stores the value as a new child of path, named by the next free number ("0", "1", ...).
	 *
	 * @return the name of the new child
	 */
	public synchronized String add( String path, String value ) {
		int number = 0;
		while( values.containsKey( path + "." + number ) ) {
			number++;
		}
		set( path + "." + number, value );
		return String.valueOf( number );
	}


	/**
	 * @return the names (last path element) of the children of path, empty if it has none
	 */
	public synchronized Set<String> getChildren( String path ) {
		Set<String> names = children.get( path );
		return names == null ? new LinkedHashSet<String>() : new LinkedHashSet<String>( names );
	}

}
