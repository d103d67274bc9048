/*
 * A link to another wiki page, made of a target and caption text plus an optional icon. HTML
 * output is an anchor whose click calls bsm.wiki.load with the escaped target. The view shows a
 * button firing "actionEvent:Link_" plus the target, the same event prefix Field and Result use
 * for their open actions. text writes [link:target;text:...;icon:...], leaving out options that
 * are not set.
 */
package com.cyteto.v20.gui.wiki.old;

import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.view.TableComponent;
import com.cyteto.v20.gui.wiki.WikiView;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.util.html.Html;
import com.cyteto.v20.util.html.Tag;
import com.cyteto.v20.util.image.ImageUtils;

public class Link implements Element {
	
	private String link;
	private String text;
	private String icon;

	public Link( String text, String link, String icon ) {
		this.link = link;
		this.text = text;
		this.icon = ImageUtils.imageFromIcon( icon );
	}
	
	@Override
	public void html( Html html ) {
		html
		.tag( "a", "onClick=bsm.wiki.load( '" + jsString( link ) + "' )" )
		.add( text )
		.end();
	}
	
	@Override
	public void html( Tag tag ) {
		tag
		.add( "a", "onClick=bsm.wiki.load( '" + jsString( link ) + "' )" )
		.add( text );
	}

	/**
	 * Uses the same escaping as Create and Open: a\b becomes a\\b, a line break becomes \n, and a
	 * null link gives the string null.
	 */
	private static String jsString( String value ) {
		String s = String.valueOf( value );
		StringBuilder b = new StringBuilder( s.length() );
		for( char c : s.toCharArray() ) {
			switch( c ) {
			case '\\': b.append( "\\\\" ); break;
			case '\'': b.append( "\\x27" ); break;
			case '"': b.append( "\\x22" ); break;
			case '<': b.append( "\\x3c" ); break;
			case '>': b.append( "\\x3e" ); break;
			case '&': b.append( "\\x26" ); break;
			case '\n': b.append( "\\n" ); break;
			case '\r': b.append( "\\r" ); break;
			default: b.append( c );
			}
		}
		return b.toString();
	}
	
	public Geometry view( WikiView view, Geometry geometry, TableComponent table ) {

		view.addButton( 
				geometry, 
				text, 
				icon, 
				text, 
				"actionEvent:Link_" + link, 
				table );
	
		return geometry.next();
	}

	public void text( StringBuilder builder, Translator translator, boolean localize ) {

		builder.append( "[link:").append( link );
		if( text != null ) builder.append( ";text:" ).append( text );
		if( icon != null ) builder.append( ";icon:" ).append( icon );
		builder.append( "]" );
	}	
	
	
}
