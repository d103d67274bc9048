/*
 * Turns a format string into a NumberFormat. Literal text becomes FIXED elements with a TEXT
 * attribute, and each ${TYPE:KEY=value:...} group becomes an element of that type with the given
 * attributes. Elements are added in string order, so addElement checks the sequence. Example:
 * "INV-${AUTO:MINLENGTH=4}" yields a FIXED "INV-" element followed by an AUTO element with
 * MINLENGTH 4.
 */
package com.cyteto.v20.util.autonumber;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;

/**
 * Parses a format string into a NumberFormat
 */
public class Parser {

    public static NumberFormat parseNumberFormat(
	    String formatString, Application application )
	    throws FormatException {
	NumberFormat format = new NumberFormat( application );

	// Collects literal text between groups, and is reused for the type and attribute parts.
	StringBuffer formatElementString = new StringBuffer();
	for ( int i = 0; i < formatString.length(); i++ ) {
	    char c = formatString.charAt( i );
	    // A '$' first flushes pending literal text as its own element; everything from the '$' up
	    // to '{' is then skipped.
	    if ( c == '$' ) {
		if ( formatElementString.length() != 0 ) {
		    Document formatDocument = new Document( application );
		    formatDocument.setType( "FIXED" );
		    try {
			formatDocument.addValue( "TEXT", new Value( formatElementString.toString() ), false );
		    } catch ( DuplicateValueException dve ) {
			// cannot occur
		    }
		    format.addElement(
			    NumberFormatElement.createElement( formatDocument )
		    );
		}
		formatElementString = new StringBuffer();
		while ( i < formatString.length() ) {
		    c = formatString.charAt( i );
		    if ( c == '{' ) {
			break;
		    }
		    i++;
		}
		i++;
		Document formatDocument = new Document( application );
		boolean end = false;
		// The type ends at '}' (no attributes) or at ':'; end records which.
		while ( i < formatString.length() ) {
		    c = formatString.charAt( i );
		    if ( c == '}' ) {
			end = true;
			break;
		    } else if ( c == ':' ) {
			break;
		    } else {
			formatElementString.append( c );
		    }
		    i++;
		}
		formatDocument.setType( formatElementString.toString() );
		formatElementString = new StringBuffer();
		// Attributes are split at ':' or the closing '}', and braces nested inside a value are
		// counted and kept, so only an unmatched '}' closes the group. The ':' right after the
		// type produces an empty entry, which has no '=' and is dropped like any entry without
		// one.
		if ( !end ) {
		    int open = 0;
		    while ( i < formatString.length() ) {
			c = formatString.charAt( i );
			if ( c == '{' ) {
			    open++;
			    formatElementString.append( c );
			    i++;
			    continue;
			} else if (
				c == '}' &&
				open != 0
			) {
			    open--;
			    formatElementString.append( c );
			    i++;
			    continue;
			} else if (
				c == '}' ||
				c == ':'
			) {
			    String key = formatElementString.toString();
			    int separator = key.indexOf( "=" );
			    if ( separator != -1 ) {
				String value = key.substring( separator + 1 );
				// Only the key is uppercased and trimmed; the value is kept as written.
				key = key.substring( 0, separator ).toUpperCase().trim();
				try {
				    formatDocument.addValue( key, new Value( value ), false );
				} catch ( DuplicateValueException dve ) {
				    // repeated attributes are ignored
				}
			    }
			    formatElementString = new StringBuffer();
			    if ( c == '}' ) {
				break;
			    }
			} else {
			    formatElementString.append( c );
			}
			i++;
		    }
		}
		format.addElement( NumberFormatElement.createElement( formatDocument ) );
	    } else {
		formatElementString.append( c );
	    }
	}
	// Text after the last group becomes a final FIXED element.
	if ( formatElementString.length() != 0 ) {
	    Document formatDocument = new Document( application );
	    formatDocument.setType( "FIXED" );
	    try {
		formatDocument.addValue( "TEXT", new Value( formatElementString.toString() ), false );
	    } catch ( DuplicateValueException dve ) {
		// cannot occur
	    }
	    format.addElement(
		    NumberFormatElement.createElement( formatDocument )
	    );
	}

	return format;
    }
}
