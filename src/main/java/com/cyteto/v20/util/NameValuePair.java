package com.cyteto.v20.util;

/**
 * A "name=value" definition, split at the first '='. Name and value are trimmed.
 */
public class NameValuePair
{

	private final String name;

	private final String value;



	public NameValuePair( String name, String value )
	{
		this.name = name;
		this.value = value;
	}



	/**
	 * Parses "name=value". Without '=' the whole text is the name and the value is null; a null
	 * text gives a pair of nulls.
	 */
	public static NameValuePair parse( String definition )
	{
		if ( definition == null ) {
			return new NameValuePair( null, null );
		}
		int index = definition.indexOf( '=' );
		if ( index == -1 ) {
			return new NameValuePair( definition.trim(), null );
		}
		return new NameValuePair( definition.substring( 0, index ).trim(), definition.substring( index + 1 ).trim() );
	}



	public String getName()
	{
		return name;
	}



	public String getValue()
	{
		return value;
	}



	/**
	 * True if the definition had a non-empty name and a value.
	 */
	public boolean isValid()
	{
		return name != null && name.length() > 0 && value != null;
	}

}
