package com.cyteto.v20.util;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * A StringTokenizer that keeps empty tokens: "a;;b" split at ";" gives "a", "" and "b". A
 * delimiter at the end closes the last token, so "a;" gives "a" alone (PreparedString fills a
 * trailing '?' itself). Every character of the delimiter string is a delimiter. An empty text
 * has no tokens.
 */
public class DataTokenizer extends StringTokenizer
{

	private final String text;

	private final String delimiters;

	/** Start of the next token, or -1 when all tokens are read. */
	private int position;



	public DataTokenizer( String text, String delimiters )
	{
		super( "" );
		this.text = text == null ? "" : text;
		this.delimiters = delimiters == null ? "" : delimiters;
		this.position = this.text.length() == 0 ? -1 : 0;
	}



	@Override
	public boolean hasMoreTokens()
	{
		return position != -1;
	}



	@Override
	public String nextToken()
	{
		if ( position == -1 ) {
			throw new NoSuchElementException();
		}
		int end = findDelimiter( position );
		String token;
		if ( end == -1 ) {
			token = text.substring( position );
			position = -1;
		}
		else {
			token = text.substring( position, end );
			position = end + 1 < text.length() ? end + 1 : -1;
		}
		return token;
	}



	@Override
	public boolean hasMoreElements()
	{
		return hasMoreTokens();
	}



	@Override
	public Object nextElement()
	{
		return nextToken();
	}



	@Override
	public int countTokens()
	{
		if ( position == -1 ) {
			return 0;
		}
		int count = 1;
		int index = findDelimiter( position );
		while ( index != -1 && index + 1 < text.length() ) {
			count++;
			index = findDelimiter( index + 1 );
		}
		return count;
	}



	private int findDelimiter( int from )
	{
		for ( int i = from; i < text.length(); i++ ) {
			if ( delimiters.indexOf( text.charAt( i ) ) != -1 ) {
				return i;
			}
		}
		return -1;
	}

}
