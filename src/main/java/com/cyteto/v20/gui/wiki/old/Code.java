/*
 * Collects a code snippet, appended piece by piece through add, and renders it three ways: as a
 * pre block in HTML, as a pre label in a wiki view, and as [code] markup in wiki text.
 */
package com.cyteto.v20.gui.wiki.old;

import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.view.TableComponent;
import com.cyteto.v20.gui.wiki.WikiView;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.util.html.Html;
import com.cyteto.v20.util.html.Tag;

/**
 * Codesnippet:
 * [code] ... [code]
 */
public class Code implements Element {

	private String text = "";
	
	public void add( String text ) {
		this.text = this.text + text;
	}

	public void html( Html html ) {
	      html.tag( "pre" ).add( text ).end();
	}
	
	@Override
	public void html( Tag tag ) {
		tag.add( "pre", "" ).add( text );
	}	

	public Geometry view( WikiView view, Geometry geometry, TableComponent table ) {
		
		// The text is escaped before it goes into the label markup, and newLine gives the block a
		// row of its own.
		view.addLabel( geometry, "<pre class=\"wiki-code\">" + escapeHtml( text ) + "</pre>", table );		
		return geometry.newLine();
	}

	/**
	 * Replaces the four HTML-special characters with entities and copies every other character, so
	 * a<b&"c" becomes a&lt;b&amp;&quot;c&quot;.
	 */
	private static String escapeHtml( String value ) {
		StringBuilder b = new StringBuilder( value.length() );
		for( char c : value.toCharArray() ) {
			switch( c ) {
			case '&': b.append( "&amp;" ); break;
			case '<': b.append( "&lt;" ); break;
			case '>': b.append( "&gt;" ); break;
			case '"': b.append( "&quot;" ); break;
			default: b.append( c );
			}
		}
		return b.toString();
	}

	public void text( StringBuilder builder, Translator translator, boolean localize ) {
		builder.append( "[code]" ).append( text ).append( "\n[code]\n" );
	}
	
}
