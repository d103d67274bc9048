package com.cyteto.v20.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Splits a line into tokens separated by white space. Text in double or single quotes is part of
 * one token, white space included, and the quotes are dropped: <code>Name "First name" x='a b'</code>
 * gives <code>Name</code>, <code>First name</code> and <code>x=a b</code>.
 */
public class ParameterParser implements Iterator<String>
{

	private final String line;

	private int position;

	/** The quote that opened the token last returned by next(), or null. */
	private Character quote;



	public ParameterParser( String line )
	{
		this.line = line == null ? "" : line;
		skipWhiteSpace();
	}



	@Override
	public boolean hasNext()
	{
		return position < line.length();
	}



	@Override
	public String next()
	{
		if ( !hasNext() ) {
			throw new NoSuchElementException();
		}
		StringBuilder token = new StringBuilder();
		char first = line.charAt( position );
		quote = first == '"' || first == '\'' ? Character.valueOf( first ) : null;
		char open = 0;
		while ( position < line.length() ) {
			char c = line.charAt( position );
			if ( open != 0 ) {
				if ( c == open ) {
					open = 0;
				}
				else {
					token.append( c );
				}
			}
			else if ( c == '"' || c == '\'' ) {
				open = c;
			}
			else if ( Character.isWhitespace( c ) ) {
				break;
			}
			else {
				token.append( c );
			}
			position++;
		}
		skipWhiteSpace();
		return token.toString();
	}



	/**
	 * The quote character ('"' or '\'') the last token started with, or null for an unquoted
	 * token.
	 */
	public Character getQuote()
	{
		return quote;
	}



	private void skipWhiteSpace()
	{
		while ( position < line.length() && Character.isWhitespace( line.charAt( position ) ) ) {
			position++;
		}
	}

}
