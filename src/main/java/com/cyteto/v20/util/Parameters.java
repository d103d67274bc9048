package com.cyteto.v20.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A line of parameters as <code>name=value</code> tokens separated by white space, in their
 * order, e.g. <code>FIELD=Name Caption="First name" ReadOnly</code>. Values may be quoted (see
 * ParameterParser); a token without '=' is a name with a null value.
 */
public class Parameters
{

	private final List<String> names = new ArrayList<String>();

	private final List<String> values = new ArrayList<String>();



	public Parameters( String line )
	{
		ParameterParser tokens = new ParameterParser( line );
		while ( tokens.hasNext() ) {
			String token = tokens.next();
			int index = token.indexOf( '=' );
			// A quoted token is taken as a whole, even if it holds a '='.
			if ( index == -1 || tokens.getQuote() != null ) {
				names.add( token );
				values.add( null );
			}
			else {
				names.add( token.substring( 0, index ) );
				values.add( token.substring( index + 1 ) );
			}
		}
	}



	public int size()
	{
		return names.size();
	}



	/**
	 * Same as getName(index).
	 */
	public String get( int index )
	{
		return getName( index );
	}



	public String getName( int index )
	{
		return names.get( index );
	}



	public String getValue( int index )
	{
		return values.get( index );
	}



	public boolean has( String name )
	{
		return names.contains( name );
	}



	/**
	 * The value of the first parameter of that name, or null if there is none.
	 */
	public String getValue( String name )
	{
		int index = names.indexOf( name );
		return index == -1 ? null : values.get( index );
	}



	/**
	 * The value as int; throws NumberFormatException if it is missing or no number.
	 */
	public int getIntValue( String name )
	{
		String value = getValue( name );
		if ( value == null ) {
			throw new NumberFormatException( "Parameter '" + name + "' has no value" );
		}
		return Integer.parseInt( value.trim() );
	}



	public boolean getBooleanValue( String name )
	{
		return StringUtils.toBoolean( getValue( name ) );
	}



	public List<String> getNamesStartingWith( String prefix )
	{
		List<String> result = new ArrayList<String>();
		for ( String name : names ) {
			if ( name.startsWith( prefix ) && !result.contains( name ) ) {
				result.add( name );
			}
		}
		return result;
	}



	/**
	 * The names that match the regular expression as a whole.
	 */
	public List<String> getNamesRegex( String regex )
	{
		Pattern pattern = Pattern.compile( regex );
		List<String> result = new ArrayList<String>();
		for ( String name : names ) {
			if ( pattern.matcher( name ).matches() && !result.contains( name ) ) {
				result.add( name );
			}
		}
		return result;
	}

}
