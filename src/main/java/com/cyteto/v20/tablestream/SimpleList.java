package com.cyteto.v20.tablestream;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The entries of a list cell, as strings.
 */
public class SimpleList
			extends ArrayList<String>
{

	private static final long serialVersionUID = 1L;


	public SimpleList( Collection<String> entries ) {
		super( entries );
	}

}
