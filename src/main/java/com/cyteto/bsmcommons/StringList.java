package com.cyteto.bsmcommons;

import java.util.Collection;

/**
 * The commons name of {@link com.cyteto.v20.util.StringList}: a list of strings whose toString()
 * joins the items with the separator given at construction.
 */
public class StringList extends com.cyteto.v20.util.StringList
{

	private static final long serialVersionUID = 1L;



	public StringList( String separator )
	{
		super( separator );
	}



	public StringList( Collection<?> items, String separator )
	{
		super( items, separator );
	}



	/**
	 * The item at index.
	 */
	public String getString( int index )
	{
		return get( index );
	}

}
