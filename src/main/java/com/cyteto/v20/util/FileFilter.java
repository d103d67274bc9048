package com.cyteto.v20.util;

import java.io.File;
import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * Accepts files whose name matches a wildcard mask: "*" stands for any text, "?" for one
 * character, and "^" takes the character after it literally. Everything else is matched as it is.
 */
public class FileFilter implements java.io.FileFilter, Serializable {

	private static final long serialVersionUID = 1L;

	private final Pattern pattern;


	public FileFilter( String mask, boolean caseSensitive ) {
		StringBuilder regex = new StringBuilder();
		for( int i = 0; i < mask.length(); i++ ) {
			char c = mask.charAt( i );
			if( c == '*' ) {
				regex.append( ".*" );
			}
			else if( c == '?' ) {
				regex.append( '.' );
			}
			else if( c == '^' && i + 1 < mask.length() ) {
				i++;
				regex.append( Pattern.quote( String.valueOf( mask.charAt( i ) ) ) );
			}
			else {
				regex.append( Pattern.quote( String.valueOf( c ) ) );
			}
		}
		pattern = Pattern.compile( regex.toString(), caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE );
	}


	@Override
	public boolean accept( File file ) {
		return pattern.matcher( file.getName() ).matches();
	}

}
