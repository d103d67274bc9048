package com.cyteto.v20.util;

import java.io.Serializable;

/**
 * Holds one string that may be null, so that a cached null can be told from "not computed yet".
 */
public class StringAdapter implements Serializable
{

	private static final long serialVersionUID = 1L;

	private final String string;



	public StringAdapter( String string )
	{
		this.string = string;
	}



	public String getString()
	{
		return string;
	}

}
