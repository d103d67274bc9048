package com.cyteto.v20.document.link;

/**
 * Escapes key data for the text form of document links. The escape character is '=', followed by
 * the two hex digits of the character, e.g. "a|b" becomes "a=7Cb". Only '=', the given separators
 * and a leading '^', which would mark a nested link, are escaped.
 */
public class LinkDataHelper {

	private static final char ESCAPE = '=';

	/**
	 * Key data ready for a link: null becomes the empty string, and with encode the data is
	 * escaped for the link's text form, with "|" as separator.
	 */
	public static String prepare( String data, boolean encode ) {
		if ( data == null ) {
			return "";
		}
		return encode ? encode( data, "|" ) : data;
	}

	public static String encode( String data, String separators ) {
		if ( data == null ) {
			return "";
		}
		StringBuilder result = new StringBuilder( data.length() );
		for ( int i = 0; i < data.length(); i++ ) {
			char c = data.charAt( i );
			if ( c == ESCAPE || separators.indexOf( c ) != -1 || ( i == 0 && c == '^' ) ) {
				result.append( ESCAPE ).append( String.format( "%02X", (int)c ) );
			} else {
				result.append( c );
			}
		}
		return result.toString();
	}

	/**
	 * Reverses encode. An escape character not followed by two hex digits is kept as it is.
	 */
	public static String decode( String text ) {
		if ( text == null || text.indexOf( ESCAPE ) == -1 ) {
			return text;
		}
		StringBuilder result = new StringBuilder( text.length() );
		int i = 0;
		while ( i < text.length() ) {
			char c = text.charAt( i );
			if ( c == ESCAPE && i + 2 < text.length() && isHex( text.charAt( i + 1 ) ) && isHex( text.charAt( i + 2 ) ) ) {
				result.append( (char)Integer.parseInt( text.substring( i + 1, i + 3 ), 16 ) );
				i += 3;
			} else {
				result.append( c );
				i++;
			}
		}
		return result.toString();
	}

	private static boolean isHex( char c ) {
		return Character.digit( c, 16 ) != -1;
	}

}
