package com.cyteto.v20.access.model;

import java.io.Serializable;
import java.text.ParseException;

/**
 * The access bytes for users who are general relatives or general friends of a document, whatever
 * its own groups. The text form is one digit each: relatives 5, friends 2 gives "52".
 */
public class GeneralAccessRights implements Serializable {

	private static final long serialVersionUID = 1L;

	private final byte relativeAccess, friendAccess;


	public GeneralAccessRights( byte relativeAccess, byte friendAccess ) {
		this.relativeAccess = relativeAccess;
		this.friendAccess = friendAccess;
	}


	/**
	 * Reads the form written by format. Throws ParseException for null or anything but two digits
	 * 0 to 5.
	 */
	public GeneralAccessRights( String text ) throws ParseException {
		byte[] rights = parseDigits( text, 2, "GeneralAccessRights" );
		this.relativeAccess = rights[0];
		this.friendAccess = rights[1];
	}


	public byte getRelativeAccess() {
		return relativeAccess;
	}


	public byte getFriendAccess() {
		return friendAccess;
	}


	public String format() {
		return "" + relativeAccess + friendAccess;
	}


	/**
	 * Same as format, so the rights can be set as a property value.
	 */
	@Override
	public String toString() {
		return format();
	}


	/**
	 * Surrounding blanks are ignored; "52" with count 2 gives {5, 2}.
	 */
	static byte[] parseDigits( String text, int count, String type ) throws ParseException {
		String s = text == null ? null : text.trim();
		if ( s == null || s.length() != count ) {
			throw new ParseException( "Invalid format for " + type + ": '" + text + "'", 0 );
		}
		byte[] result = new byte[count];
		for ( int i = 0; i < count; i++ ) {
			char c = s.charAt( i );
			if ( c < '0' || c > '5' ) {
				throw new ParseException( "Invalid format for " + type + ": '" + text + "'", i );
			}
			result[i] = (byte) ( c - '0' );
		}
		return result;
	}

}
