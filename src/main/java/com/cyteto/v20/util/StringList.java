package com.cyteto.v20.util;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A list of strings whose toString() joins the items with the separator given at construction.
 */
public class StringList extends ArrayList<String>
{

	private static final long serialVersionUID = 1L;

	private final String separator;



	public StringList( String separator )
	{
		this.separator = separator;
	}



	/**
	 * Starts with the string forms of the given items; null items are added as "null".
	 */
	public StringList( Collection<?> items, String separator )
	{
		this( separator );
		if ( items != null ) {
			for ( Object item : items ) {
				add( String.valueOf( item ) );
			}
		}
	}



	@Override
	public String toString()
	{
		StringBuilder result = new StringBuilder();
		for ( int i = 0; i < size(); i++ ) {
			if ( i > 0 && separator != null ) {
				result.append( separator );
			}
			result.append( get( i ) );
		}
		return result.toString();
	}



	/**
	 * Joins the string forms of the items with the separator. A null collection gives "".
	 */
	public static String toString( Collection<?> items, String separator )
	{
		return new StringList( items, separator ).toString();
	}



	public static String toString( Object[] items, String separator )
	{
		StringList result = new StringList( separator );
		if ( items != null ) {
			for ( Object item : items ) {
				result.add( String.valueOf( item ) );
			}
		}
		return result.toString();
	}

}
