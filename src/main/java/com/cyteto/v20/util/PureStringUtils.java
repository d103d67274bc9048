package com.cyteto.v20.util;

/**
 * Cutting and replacing of strings with no dependency on other classes of the server.
 * <p>
 * A text without the separator gives null for the "after" methods and the whole text for the
 * "before" methods. A null text gives null.
 */
public class PureStringUtils
{



	/**
	 * The text after the first occurrence of separator, or null if it does not occur.
	 */
	public static String after( String text, String separator )
	{
		return afterFirst( text, separator );
	}



	/**
	 * The text before the first occurrence of separator, or the whole text if it does not occur.
	 */
	public static String before( String text, String separator )
	{
		return beforeFirst( text, separator );
	}



	public static String afterFirst( String text, String separator )
	{
		if ( text == null || separator == null ) {
			return null;
		}
		int index = text.indexOf( separator );
		return index == -1 ? null : text.substring( index + separator.length() );
	}



	public static String beforeFirst( String text, String separator )
	{
		if ( text == null || separator == null ) {
			return text;
		}
		int index = text.indexOf( separator );
		return index == -1 ? text : text.substring( 0, index );
	}



	public static String afterLast( String text, String separator )
	{
		if ( text == null || separator == null ) {
			return null;
		}
		int index = text.lastIndexOf( separator );
		return index == -1 ? null : text.substring( index + separator.length() );
	}



	public static String beforeLast( String text, String separator )
	{
		if ( text == null || separator == null ) {
			return text;
		}
		int index = text.lastIndexOf( separator );
		return index == -1 ? text : text.substring( 0, index );
	}



	/**
	 * Replaces every occurrence of oldText in text by newText, literally (no regular expression).
	 * A null or empty oldText leaves the text unchanged; a null newText counts as empty.
	 */
	public static String replace( String text, String oldText, String newText )
	{
		if ( text == null || oldText == null || oldText.length() == 0 ) {
			return text;
		}
		return text.replace( oldText, newText == null ? "" : newText );
	}

}
