package com.cyteto.v20.util;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.Collator;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * String helpers used all over the server: null-safe comparison, cutting at separators, padding,
 * replacing, quoted-printable style escaping and a few formatting helpers.
 * <p>
 * The after/before family: a text without the separator gives null for the "after" methods and
 * the whole text for the "before" methods. A null text gives null.
 */
public class StringUtils
{



	/** Cut mode of cutToFit/makeFit: the end of the text is replaced by the ellipsis. */
	public static final int CUT_END = 1;

	/** Cut mode of cutToFit/makeFit: the middle of the text is replaced by the ellipsis. */
	public static final int CUT_MIDDLE = 2;

	/** The infinity sign. */
	public static final char INFINITY = '\u221E';

	private static final Random random = new SecureRandom();



	public static boolean isEmpty( String text )
	{
		return text == null || text.length() == 0;
	}



	public static boolean isNotEmpty( String text )
	{
		return !isEmpty( text );
	}



	/**
	 * Compares two strings.
	 *
	 * @param nullIsEmpty
	 *            a null string equals the empty string.
	 * @param trim
	 *            leading and trailing white space is ignored.
	 * @param ignoreCase
	 *            upper and lower case are not distinguished.
	 */
	public static boolean equal( String s1, String s2, boolean nullIsEmpty, boolean trim, boolean ignoreCase )
	{
		s1 = normalize( s1, nullIsEmpty, trim );
		s2 = normalize( s2, nullIsEmpty, trim );
		if ( s1 == null || s2 == null ) {
			return s1 == s2;
		}
		return ignoreCase ? s1.equalsIgnoreCase( s2 ) : s1.equals( s2 );
	}



	/**
	 * Orders two strings with the options of equal(). Without nullIsEmpty a null string sorts
	 * first.
	 */
	public static int compare( String s1, String s2, boolean nullIsEmpty, boolean trim, boolean ignoreCase )
	{
		return compare( s1, s2, nullIsEmpty, trim, ignoreCase, false, null );
	}



	/**
	 * As compare(), but with useCollator and a non-null collator the locale's collation order is
	 * used. With ignoreCase the collator compares on a copy with at most SECONDARY strength.
	 */
	public static int compare( String s1, String s2, boolean nullIsEmpty, boolean trim, boolean ignoreCase,
			boolean useCollator, Collator collator )
	{
		s1 = normalize( s1, nullIsEmpty, trim );
		s2 = normalize( s2, nullIsEmpty, trim );
		if ( s1 == null || s2 == null ) {
			return s1 == s2 ? 0 : ( s1 == null ? -1 : 1 );
		}
		if ( useCollator && collator != null ) {
			if ( ignoreCase && collator.getStrength() > Collator.SECONDARY ) {
				collator = (Collator)collator.clone();
				collator.setStrength( Collator.SECONDARY );
			}
			return collator.compare( s1, s2 );
		}
		return ignoreCase ? s1.compareToIgnoreCase( s2 ) : s1.compareTo( s2 );
	}



	private static String normalize( String s, boolean nullIsEmpty, boolean trim )
	{
		if ( s == null ) {
			return nullIsEmpty ? "" : null;
		}
		return trim ? s.trim() : s;
	}



	public static boolean contains( String text, String part, boolean ignoreCase )
	{
		if ( text == null || part == null ) {
			return false;
		}
		if ( ignoreCase ) {
			return text.toLowerCase().contains( part.toLowerCase() );
		}
		return text.contains( part );
	}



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
		return PureStringUtils.afterFirst( text, separator );
	}



	public static String afterFirst( String text, char separator )
	{
		return afterFirst( text, String.valueOf( separator ) );
	}



	public static String beforeFirst( String text, String separator )
	{
		return PureStringUtils.beforeFirst( text, separator );
	}



	public static String beforeFirst( String text, char separator )
	{
		return beforeFirst( text, String.valueOf( separator ) );
	}



	public static String afterLast( String text, String separator )
	{
		return PureStringUtils.afterLast( text, separator );
	}



	public static String afterLast( String text, char separator )
	{
		return afterLast( text, String.valueOf( separator ) );
	}



	public static String beforeLast( String text, String separator )
	{
		return PureStringUtils.beforeLast( text, separator );
	}



	public static String beforeLast( String text, char separator )
	{
		return beforeLast( text, String.valueOf( separator ) );
	}



	/**
	 * Replaces every occurrence of oldText in text by newText, literally (no regular expression).
	 * A null or empty oldText leaves the text unchanged; a null newText counts as empty.
	 */
	public static String replace( String text, String oldText, String newText )
	{
		return PureStringUtils.replace( text, oldText, newText );
	}



	/**
	 * Same as replace(), with the text as last argument.
	 */
	public static String change( String oldText, String newText, String text )
	{
		return replace( text, oldText, newText );
	}



	public static String replaceFirstLiteral( String text, String oldText, String newText )
	{
		if ( text == null || oldText == null || oldText.length() == 0 ) {
			return text;
		}
		int index = text.indexOf( oldText );
		if ( index == -1 ) {
			return text;
		}
		return text.substring( 0, index ) + ( newText == null ? "" : newText )
				+ text.substring( index + oldText.length() );
	}



	/**
	 * Replaces each character that occurs in chars by the replacement.
	 */
	public static String replaceAny( String text, String chars, String replacement )
	{
		if ( text == null || chars == null ) {
			return text;
		}
		StringBuilder result = new StringBuilder( text.length() );
		for ( int i = 0; i < text.length(); i++ ) {
			char c = text.charAt( i );
			if ( chars.indexOf( c ) != -1 ) {
				result.append( replacement == null ? "" : replacement );
			}
			else {
				result.append( c );
			}
		}
		return result.toString();
	}



	/**
	 * Removes all leading and trailing characters that occur in chars.
	 */
	public static String trim( String text, String chars )
	{
		if ( text == null || chars == null ) {
			return text;
		}
		int start = 0;
		int end = text.length();
		while ( start < end && chars.indexOf( text.charAt( start ) ) != -1 ) {
			start++;
		}
		while ( end > start && chars.indexOf( text.charAt( end - 1 ) ) != -1 ) {
			end--;
		}
		return text.substring( start, end );
	}



	public static String repeat( String text, int count )
	{
		StringBuilder result = new StringBuilder();
		for ( int i = 0; i < count; i++ ) {
			result.append( text );
		}
		return result.toString();
	}



	/**
	 * Pads the text with spaces at the end up to length characters; a longer text is kept.
	 */
	public static String expand( String text, int length )
	{
		String result = text == null ? "" : text;
		if ( result.length() >= length ) {
			return result;
		}
		return result + repeat( " ", length - result.length() );
	}



	/**
	 * Shortens the text to at most maxLength characters, putting the ellipsis where text was cut
	 * (at the end or in the middle, see CUT_END and CUT_MIDDLE).
	 */
	public static String cutToFit( String text, int maxLength, int mode, String ellipsis )
	{
		if ( text == null || text.length() <= maxLength ) {
			return text;
		}
		if ( ellipsis == null ) {
			ellipsis = "";
		}
		if ( ellipsis.length() >= maxLength ) {
			return text.substring( 0, Math.max( 0, maxLength ) );
		}
		int keep = maxLength - ellipsis.length();
		if ( mode == CUT_MIDDLE ) {
			int head = ( keep + 1 ) / 2;
			int tail = keep - head;
			return text.substring( 0, head ) + ellipsis + text.substring( text.length() - tail );
		}
		return text.substring( 0, keep ) + ellipsis;
	}



	/**
	 * Brings the text to exactly length characters: cut as in cutToFit, or filled up with the
	 * padding string.
	 */
	public static String makeFit( String text, int length, int mode, String ellipsis, String padding )
	{
		String result = cutToFit( text == null ? "" : text, length, mode, ellipsis );
		if ( padding == null || padding.length() == 0 ) {
			return result;
		}
		StringBuilder builder = new StringBuilder( result );
		while ( builder.length() < length ) {
			builder.append( padding );
		}
		builder.setLength( Math.max( length, result.length() ) );
		return builder.toString();
	}



	/**
	 * Cuts the text into pieces of at most length characters. A null text gives no pieces.
	 */
	public static String[] split( String text, int length )
	{
		if ( text == null ) {
			return new String[ 0 ];
		}
		List<String> result = new ArrayList<String>();
		for ( int i = 0; i < text.length(); i += length ) {
			result.add( text.substring( i, Math.min( text.length(), i + length ) ) );
		}
		return result.toArray( new String[ result.size() ] );
	}



	/**
	 * Splits the text at the separator; the items are trimmed, empty items are dropped. A null
	 * text gives an empty list.
	 */
	public static List<String> parseList( String text, String separator )
	{
		if ( text == null ) {
			return Collections.emptyList();
		}
		List<String> result = new ArrayList<String>();
		int start = 0;
		while ( start <= text.length() ) {
			int end = text.indexOf( separator, start );
			if ( end == -1 ) {
				end = text.length();
			}
			String item = text.substring( start, end ).trim();
			if ( item.length() > 0 ) {
				result.add( item );
			}
			start = end + separator.length();
		}
		return result;
	}



	/**
	 * "true", "yes", "y", "on", "ja" and "x" (any case) are true, as is any number other than
	 * zero. Everything else, null included, is false.
	 */
	public static boolean toBoolean( String text )
	{
		if ( text == null ) {
			return false;
		}
		String t = text.trim().toLowerCase();
		if ( t.equals( "true" ) || t.equals( "yes" ) || t.equals( "y" ) || t.equals( "on" )
				|| t.equals( "ja" ) || t.equals( "x" ) ) {
			return true;
		}
		try {
			return Double.parseDouble( t ) != 0;
		}
		catch ( NumberFormatException e ) {
			return false;
		}
	}



	/**
	 * Formats the value with exactly precision fraction digits, rounded half up, '.' as decimal
	 * separator and no grouping.
	 */
	public static String printPrecision( double value, int precision )
	{
		return printPrecision( value, precision, null, null );
	}



	/**
	 * Formats the value with exactly precision fraction digits. A given number format is used
	 * (on a copy); else a given locale's number format; else the plain form of
	 * printPrecision(double, int).
	 */
	public static String printPrecision( double value, int precision, Locale locale, NumberFormat numberFormat )
	{
		if ( Double.isNaN( value ) || Double.isInfinite( value ) ) {
			return Double.toString( value );
		}
		if ( numberFormat == null && locale != null ) {
			numberFormat = NumberFormat.getNumberInstance( locale );
		}
		if ( numberFormat != null ) {
			NumberFormat format = (NumberFormat)numberFormat.clone();
			format.setMinimumFractionDigits( Math.max( 0, precision ) );
			format.setMaximumFractionDigits( Math.max( 0, precision ) );
			format.setRoundingMode( RoundingMode.HALF_UP );
			return format.format( value );
		}
		return new BigDecimal( Double.toString( value ) ).setScale( Math.max( 0, precision ),
				RoundingMode.HALF_UP ).toPlainString();
	}



	/**
	 * Formats a duration given in hours. CLASSIC writes hours and minutes ("7:30"), INDUSTRIAL
	 * writes decimal hours with the given precision ("7.50").
	 */
	public static String formatDuration( double hours, int precision, DurationDisplayStyle style,
			NumberFormat numberFormat )
	{
		if ( style == DurationDisplayStyle.CLASSIC ) {
			long minutes = Math.round( Math.abs( hours ) * 60 );
			String sign = hours < 0 && minutes > 0 ? "-" : "";
			long m = minutes % 60;
			return sign + ( minutes / 60 ) + ":" + ( m < 10 ? "0" : "" ) + m;
		}
		return printPrecision( hours, precision, null, numberFormat );
	}



	/**
	 * A bar of width characters showing done of total, e.g. "[#####     ]".
	 */
	public static String progressBar( long done, long total, int width )
	{
		com.cyteto.v20.util.text.TextProgressBar bar = new com.cyteto.v20.util.text.TextProgressBar( width );
		bar.setShowBrackets( true );
		bar.setProgressPercent( total <= 0 ? 0 : 100. * done / total );
		return bar.toString();
	}



	/**
	 * Prints rows as a text table: a header line with the column names, then one line a row.
	 * Each column is as wide as its longest entry; missing cells are blank.
	 */
	public static String printTable( List<String> columns, List<Map<String, String>> rows, String separator )
	{
		int[] widths = new int[ columns.size() ];
		for ( int c = 0; c < columns.size(); c++ ) {
			widths[ c ] = columns.get( c ).length();
			for ( Map<String, String> row : rows ) {
				String cell = row.get( columns.get( c ) );
				if ( cell != null ) {
					widths[ c ] = Math.max( widths[ c ], cell.length() );
				}
			}
		}
		StringBuilder result = new StringBuilder();
		for ( int c = 0; c < columns.size(); c++ ) {
			if ( c > 0 ) {
				result.append( separator );
			}
			result.append( expand( columns.get( c ), widths[ c ] ) );
		}
		for ( Map<String, String> row : rows ) {
			result.append( '\n' );
			for ( int c = 0; c < columns.size(); c++ ) {
				if ( c > 0 ) {
					result.append( separator );
				}
				result.append( expand( row.get( columns.get( c ) ), widths[ c ] ) );
			}
		}
		return result.toString();
	}



	/**
	 * Replaces characters that are not allowed in file names on common file systems by '_'.
	 */
	public static String purifyFileName( String name )
	{
		if ( name == null ) {
			return null;
		}
		StringBuilder result = new StringBuilder( name.length() );
		for ( int i = 0; i < name.length(); i++ ) {
			char c = name.charAt( i );
			if ( c < 32 || "\\/:*?\"<>|".indexOf( c ) != -1 ) {
				result.append( '_' );
			}
			else {
				result.append( c );
			}
		}
		return result.toString();
	}



	/**
	 * The upper-cased first letters of the words of the name: "John Ronald Smith" gives "JRS".
	 */
	public static String initials( String name )
	{
		if ( name == null ) {
			return "";
		}
		StringBuilder result = new StringBuilder();
		boolean wordStart = true;
		for ( int i = 0; i < name.length(); i++ ) {
			char c = name.charAt( i );
			if ( Character.isLetterOrDigit( c ) ) {
				if ( wordStart ) {
					result.append( Character.toUpperCase( c ) );
				}
				wordStart = false;
			}
			else {
				wordStart = true;
			}
		}
		return result.toString();
	}



	/**
	 * Builds the URL a link field points to. A text that already names a scheme is kept;
	 * otherwise the link preference (e.g. "http://" or "mailto:") is put in front, or, without
	 * one, "mailto:" for an e-mail address and "http://" for anything else.
	 */
	public static String makeURL( String text, String linkPreference )
	{
		if ( text == null ) {
			return null;
		}
		String value = text.trim();
		if ( value.length() == 0 ) {
			return null;
		}
		if ( value.matches( "(?i)^[a-z][a-z0-9+.-]*:.*" ) && !value.matches( "^[^:/]+:\\d+.*" ) ) {
			return value;
		}
		if ( linkPreference != null && linkPreference.trim().length() > 0 ) {
			return linkPreference.trim() + value;
		}
		if ( value.indexOf( '@' ) > 0 && value.indexOf( '/' ) == -1 ) {
			return "mailto:" + value;
		}
		return "http://" + value;
	}



	/**
	 * Hides the password in a connection URL, both as "password=..." parameter and as
	 * "user:password@host" part.
	 */
	public static String hidePassword( String url )
	{
		if ( url == null ) {
			return null;
		}
		String result = url.replaceAll( "(?i)(password\\s*=)[^;&]*", "$1***" );
		return result.replaceAll( "(//[^/:@]*:)[^/@]*@", "$1***@" );
	}



	public static boolean hasControlCodes( String text )
	{
		if ( text == null ) {
			return false;
		}
		for ( int i = 0; i < text.length(); i++ ) {
			if ( isControlCode( text.charAt( i ) ) ) {
				return true;
			}
		}
		return false;
	}



	/**
	 * Removes control characters; tab, line feed and carriage return are kept.
	 */
	public static String removeControlCodes( String text )
	{
		if ( text == null ) {
			return null;
		}
		StringBuilder result = new StringBuilder( text.length() );
		for ( int i = 0; i < text.length(); i++ ) {
			char c = text.charAt( i );
			if ( !isControlCode( c ) ) {
				result.append( c );
			}
		}
		return result.toString();
	}



	private static boolean isControlCode( char c )
	{
		return ( c < 32 && c != '\t' && c != '\n' && c != '\r' ) || c == 127;
	}



	/**
	 * Puts the text between string indicators (if add is set), doubling any indicator inside it,
	 * as in CSV files.
	 */
	public static String encode( String text, String stringIndicator, boolean addStringIndicators )
	{
		if ( text == null || stringIndicator == null || stringIndicator.length() == 0 ) {
			return text;
		}
		String result = replace( text, stringIndicator, stringIndicator + stringIndicator );
		return addStringIndicators ? stringIndicator + result + stringIndicator : result;
	}



	/**
	 * Escapes text for XML content. '&lt;', '&gt;' and '&amp;' are always escaped.
	 *
	 * @param encoding
	 *            the document's encoding; characters it cannot hold are written as character
	 *            references if encodeUnmappable is set.
	 * @param encodeQuotes
	 *            escapes '"' and '\''.
	 */
	public static String encodeXML( String text, String encoding, boolean encodeQuotes, boolean encodeUnmappable )
	{
		if ( text == null ) {
			return null;
		}
		CharsetEncoder encoder = null;
		if ( encodeUnmappable && encoding != null ) {
			try {
				encoder = Charset.forName( encoding ).newEncoder();
			}
			catch ( RuntimeException e ) {
				encoder = StandardCharsets.UTF_8.newEncoder();
			}
		}
		StringBuilder result = new StringBuilder( text.length() + 16 );
		for ( int i = 0; i < text.length(); i++ ) {
			char c = text.charAt( i );
			switch ( c ) {
				case '&':
					result.append( "&amp;" );
					break;
				case '<':
					result.append( "&lt;" );
					break;
				case '>':
					result.append( "&gt;" );
					break;
				case '"':
					result.append( encodeQuotes ? "&quot;" : "\"" );
					break;
				case '\'':
					result.append( encodeQuotes ? "&apos;" : "'" );
					break;
				default:
					if ( encoder != null && Character.isHighSurrogate( c ) && i + 1 < text.length()
							&& Character.isLowSurrogate( text.charAt( i + 1 ) )
							&& !encoder.canEncode( text.substring( i, i + 2 ) ) ) {
						result.append( "&#" ).append( text.codePointAt( i ) ).append( ';' );
						i++;
					}
					else if ( encoder != null && !Character.isSurrogate( c ) && !encoder.canEncode( c ) ) {
						result.append( "&#" ).append( (int)c ).append( ';' );
					}
					else {
						result.append( c );
					}
			}
		}
		return result.toString();
	}



	/**
	 * Resolves the predefined XML entities and numeric character references.
	 */
	public static String decodeXML( String text )
	{
		if ( text == null || text.indexOf( '&' ) == -1 ) {
			return text;
		}
		StringBuilder result = new StringBuilder( text.length() );
		int i = 0;
		while ( i < text.length() ) {
			char c = text.charAt( i );
			int end = c == '&' ? text.indexOf( ';', i ) : -1;
			if ( end == -1 ) {
				result.append( c );
				i++;
				continue;
			}
			String entity = text.substring( i + 1, end );
			String decoded = null;
			if ( entity.equals( "amp" ) ) decoded = "&";
			else if ( entity.equals( "lt" ) ) decoded = "<";
			else if ( entity.equals( "gt" ) ) decoded = ">";
			else if ( entity.equals( "quot" ) ) decoded = "\"";
			else if ( entity.equals( "apos" ) ) decoded = "'";
			else if ( entity.startsWith( "#" ) ) {
				try {
					int code = entity.startsWith( "#x" ) || entity.startsWith( "#X" )
							? Integer.parseInt( entity.substring( 2 ), 16 )
							: Integer.parseInt( entity.substring( 1 ) );
					decoded = new String( Character.toChars( code ) );
				}
				catch ( IllegalArgumentException e ) {
					decoded = null;
				}
			}
			if ( decoded == null ) {
				result.append( c );
				i++;
			}
			else {
				result.append( decoded );
				i = end + 1;
			}
		}
		return result.toString();
	}



	/**
	 * Quoted-printable style escaping with '=' as escape character: '=' and every character in
	 * specialChars become "=XX" (hex of its UTF-8 bytes).
	 */
	public static String encodeQP( String text, String specialChars )
	{
		return encodeQP( text, specialChars, null, '=' );
	}



	public static String encodeQP( String text, String specialChars, char escape )
	{
		return encodeQP( text, specialChars, null, escape );
	}



	/**
	 * Escapes the escape character, every character in specialChars and, if allowedChars is
	 * given, every character not in allowedChars, as the escape character followed by two hex
	 * digits for each UTF-8 byte.
	 */
	public static String encodeQP( String text, String specialChars, String allowedChars, char escape )
	{
		if ( text == null ) {
			return null;
		}
		StringBuilder result = new StringBuilder( text.length() + 8 );
		for ( int i = 0; i < text.length(); i++ ) {
			char c = text.charAt( i );
			boolean encode = c == escape
					|| ( specialChars != null && specialChars.indexOf( c ) != -1 )
					|| ( allowedChars != null && allowedChars.indexOf( c ) == -1 );
			if ( !encode ) {
				result.append( c );
				continue;
			}
			String chars;
			if ( Character.isHighSurrogate( c ) && i + 1 < text.length() ) {
				chars = text.substring( i, i + 2 );
				i++;
			}
			else {
				chars = String.valueOf( c );
			}
			for ( byte b : chars.getBytes( StandardCharsets.UTF_8 ) ) {
				result.append( escape );
				result.append( Character.toUpperCase( Character.forDigit( ( b >> 4 ) & 0xF, 16 ) ) );
				result.append( Character.toUpperCase( Character.forDigit( b & 0xF, 16 ) ) );
			}
		}
		return result.toString();
	}



	public static String decodeQP( String text )
	{
		return decodeQP( text, '=' );
	}



	/**
	 * Reverses encodeQP: each escape character followed by two hex digits is a UTF-8 byte. An
	 * escape character without two hex digits is kept as it is.
	 */
	public static String decodeQP( String text, char escape )
	{
		if ( text == null || text.indexOf( escape ) == -1 ) {
			return text;
		}
		StringBuilder result = new StringBuilder( text.length() );
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int i = 0;
		while ( i < text.length() ) {
			char c = text.charAt( i );
			if ( c == escape && i + 2 < text.length() && Character.digit( text.charAt( i + 1 ), 16 ) != -1
					&& Character.digit( text.charAt( i + 2 ), 16 ) != -1 ) {
				bytes.write( Character.digit( text.charAt( i + 1 ), 16 ) * 16 + Character.digit( text.charAt( i + 2 ), 16 ) );
				i += 3;
				continue;
			}
			if ( bytes.size() > 0 ) {
				result.append( new String( bytes.toByteArray(), StandardCharsets.UTF_8 ) );
				bytes.reset();
			}
			result.append( c );
			i++;
		}
		if ( bytes.size() > 0 ) {
			result.append( new String( bytes.toByteArray(), StandardCharsets.UTF_8 ) );
		}
		return result.toString();
	}



	/**
	 * Shuffles the characters of the text at random. With keepSpaces, white space stays in place;
	 * with keepCase, each position keeps the case it had.
	 */
	public static String scramble( String text, boolean keepCase, boolean keepSpaces )
	{
		if ( text == null ) {
			return "";
		}
		List<Character> pool = new ArrayList<Character>();
		for ( int i = 0; i < text.length(); i++ ) {
			char c = text.charAt( i );
			if ( !( keepSpaces && Character.isWhitespace( c ) ) ) {
				pool.add( c );
			}
		}
		Collections.shuffle( pool, random );
		StringBuilder result = new StringBuilder( text.length() );
		int next = 0;
		for ( int i = 0; i < text.length(); i++ ) {
			char original = text.charAt( i );
			if ( keepSpaces && Character.isWhitespace( original ) ) {
				result.append( original );
				continue;
			}
			char c = pool.get( next++ );
			if ( keepCase ) {
				c = Character.isUpperCase( original ) ? Character.toUpperCase( c ) : Character.toLowerCase( c );
			}
			result.append( c );
		}
		return result.toString();
	}



	/**
	 * Replaces every character by the hide character. With keepSpaces, white space stays; with
	 * keepCase, lower case letters get the lower case hide character.
	 */
	public static String hide( String text, char hideChar, boolean keepCase, boolean keepSpaces )
	{
		if ( text == null ) {
			return "";
		}
		StringBuilder result = new StringBuilder( text.length() );
		for ( int i = 0; i < text.length(); i++ ) {
			char c = text.charAt( i );
			if ( keepSpaces && Character.isWhitespace( c ) ) {
				result.append( c );
			}
			else if ( keepCase && Character.isLowerCase( c ) ) {
				result.append( Character.toLowerCase( hideChar ) );
			}
			else {
				result.append( hideChar );
			}
		}
		return result.toString();
	}

}
