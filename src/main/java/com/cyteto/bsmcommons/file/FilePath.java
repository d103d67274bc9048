package com.cyteto.bsmcommons.file;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An immutable path of elements separated by "/", such as a request URI. Empty elements (leading,
 * trailing or double slashes) are dropped.
 */
public class FilePath
{

	private final List<String> elements;



	private FilePath( List<String> elements )
	{
		this.elements = Collections.unmodifiableList( elements );
	}



	public static FilePath parse( String path )
	{
		List<String> elements = new ArrayList<String>();
		if ( path != null ) {
			for ( String element : path.replace( '\\', '/' ).split( "/" ) ) {
				if ( element.length() > 0 ) {
					elements.add( element );
				}
			}
		}
		return new FilePath( elements );
	}



	/**
	 * The element at index, or "" if the path is shorter.
	 */
	public String getElement( int index )
	{
		return index < elements.size() ? elements.get( index ) : "";
	}



	/**
	 * This path without its first element; the base path stays the base path.
	 */
	public FilePath removeFirst()
	{
		if ( elements.isEmpty() ) {
			return this;
		}
		return new FilePath( new ArrayList<String>( elements.subList( 1, elements.size() ) ) );
	}



	/**
	 * True for the base path, which has no elements.
	 */
	public boolean isBase()
	{
		return elements.isEmpty();
	}



	/**
	 * The elements joined by "/", without leading or trailing slash.
	 */
	@Override
	public String toString()
	{
		return String.join( "/", elements );
	}

}
