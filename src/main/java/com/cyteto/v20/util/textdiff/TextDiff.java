package com.cyteto.v20.util.textdiff;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.util.DocumentUtils;
import com.cyteto.v20.locale.Translator;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Formats values for the history and shows the difference between an old and a new value as
 * HTML: removed words in &lt;del&gt;, added words in &lt;ins&gt;.
 */
public class TextDiff
{



	/** Words, runs of white space and single other characters are the units of comparison. */
	private static final Pattern TOKEN = Pattern.compile( "\\s+|\\w+|[^\\s\\w]" );

	/** Above this many cells of the comparison table, the texts are shown as replaced as a whole. */
	private static final long MAX_CELLS = 4000000L;



	/**
	 * The text of the value: the stored text with rawValues, else formatted and localized for the
	 * field. An empty value gives "".
	 */
	public static String textOrEmpty( Value value, Translator translator, DocumentField field, boolean rawValues,
			String urlBase )
	{
		if ( value == null || value.isNull() ) {
			return "";
		}
		String text;
		if ( rawValues || translator == null || field == null ) {
			text = value.stringValue();
		}
		else {
			text = DocumentUtils.formatAndLocalize( translator, value, field );
		}
		return text == null ? "" : text;
	}



	/**
	 * The texts of the values (see textOrEmpty) joined by the separator.
	 */
	public static String formatCollection( List<Value> values, String separator, DocumentField field,
			Translator translator, boolean rawValues, String urlBase )
	{
		if ( values == null ) {
			return "";
		}
		StringBuilder result = new StringBuilder();
		for ( Value value : values ) {
			if ( result.length() > 0 ) {
				result.append( separator );
			}
			result.append( textOrEmpty( value, translator, field, rawValues, urlBase ) );
		}
		return result.toString();
	}



	/**
	 * The difference of the two values as HTML. Multi-value fields are compared line by line of
	 * their joined texts; line breaks become &lt;br&gt;.
	 */
	public static String diffToHtml( Value oldValue, Value newValue, DocumentField field, Application application,
			boolean rawValues, String urlBase )
	{
		String oldText = text( oldValue, field, application, rawValues, urlBase );
		String newText = text( newValue, field, application, rawValues, urlBase );

		List<String> a = tokenize( oldText );
		List<String> b = tokenize( newText );

		StringBuilder html = new StringBuilder();
		if ( (long)a.size() * b.size() > MAX_CELLS ) {
			append( html, "del", String.join( "", a ) );
			append( html, "ins", String.join( "", b ) );
			return html.toString();
		}

		// lcs[i][j]: length of the longest common subsequence of a[i..] and b[j..]
		int[][] lcs = new int[ a.size() + 1 ][ b.size() + 1 ];
		for ( int i = a.size() - 1; i >= 0; i-- ) {
			for ( int j = b.size() - 1; j >= 0; j-- ) {
				lcs[ i ][ j ] = a.get( i ).equals( b.get( j ) )
						? lcs[ i + 1 ][ j + 1 ] + 1
						: Math.max( lcs[ i + 1 ][ j ], lcs[ i ][ j + 1 ] );
			}
		}

		StringBuilder removed = new StringBuilder();
		StringBuilder added = new StringBuilder();
		int i = 0;
		int j = 0;
		while ( i < a.size() || j < b.size() ) {
			if ( i < a.size() && j < b.size() && a.get( i ).equals( b.get( j ) ) ) {
				flush( html, removed, added );
				html.append( escape( a.get( i ) ) );
				i++;
				j++;
			}
			else if ( j < b.size() && ( i == a.size() || lcs[ i ][ j + 1 ] >= lcs[ i + 1 ][ j ] ) ) {
				added.append( b.get( j++ ) );
			}
			else {
				removed.append( a.get( i++ ) );
			}
		}
		flush( html, removed, added );
		return html.toString();
	}



	private static String text( Value value, DocumentField field, Application application, boolean rawValues,
			String urlBase )
	{
		if ( value != null && !value.isNull() && value.getType() == 7 ) {
			return formatCollection( value.listValue(), "\n", field, application, rawValues, urlBase );
		}
		return textOrEmpty( value, application, field, rawValues, urlBase );
	}



	private static List<String> tokenize( String text )
	{
		List<String> result = new ArrayList<String>();
		Matcher matcher = TOKEN.matcher( text );
		while ( matcher.find() ) {
			result.add( matcher.group() );
		}
		return result;
	}



	private static void flush( StringBuilder html, StringBuilder removed, StringBuilder added )
	{
		append( html, "del", removed.toString() );
		append( html, "ins", added.toString() );
		removed.setLength( 0 );
		added.setLength( 0 );
	}



	private static void append( StringBuilder html, String tag, String text )
	{
		if ( text.length() > 0 ) {
			html.append( '<' ).append( tag ).append( '>' ).append( escape( text ) ).append( "</" ).append( tag ).append( '>' );
		}
	}



	private static String escape( String text )
	{
		StringBuilder result = new StringBuilder( text.length() );
		for ( int i = 0; i < text.length(); i++ ) {
			char c = text.charAt( i );
			switch ( c ) {
				case '&': result.append( "&amp;" ); break;
				case '<': result.append( "&lt;" ); break;
				case '>': result.append( "&gt;" ); break;
				case '"': result.append( "&quot;" ); break;
				case '\n': result.append( "<br>" ); break;
				case '\r': break;
				default: result.append( c );
			}
		}
		return result.toString();
	}

}
