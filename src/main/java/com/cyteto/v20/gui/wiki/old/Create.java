/*
 * Describes a create action for a document type, with optional caption text and icon. Both HTML
 * forms write an anchor whose click calls bsm.wiki.action with 'create' and the escaped type,
 * holding an icon span and the text when they are set. The wiki view shows a button instead, and
 * text writes [create:...] markup, running the type through the translator when one is given.
 */
package com.cyteto.v20.gui.wiki.old;

import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.view.TableComponent;
import com.cyteto.v20.gui.wiki.WikiView;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.util.html.Html;
import com.cyteto.v20.util.html.Tag;
import com.cyteto.v20.util.image.ImageUtils;

public class Create implements Element {

	private String type;
	private String text;
	private String icon;
	
	public Create( String type, String text, String icon ) {
		this.type = type;
		this.text = text;
		this.icon = ImageUtils.imageFromIcon( icon );
	}
	
	@Override
	public void html( Html html ) {
		
	      Tag a = html.tag( "a", 
	              "onClick=bsm.wiki.action( 'create', '" + jsString( type ) + "' )" );
	      
	      if( icon != null ) {
	         a.add( "span", "class=icon", "style=background-image:url(images/" + icon + ")" );
	      }
	
	      if( text != null ) {
	         a.add( text );
	      }
	      
	      // Only the Html form closes the anchor with end; the Tag form below leaves it as
	      // returned.
	      a.end();
	}	
	
	@Override
	public void html( Tag tag ) {
	
		Tag a = tag.add( "a", "onClick=bsm.wiki.action( 'create', '" + jsString( type ) + "' )" );
	      
	   if( icon != null ) {
	      a.add( "span", "class=icon", "style=background-image:url(images/" + icon + ")" );
	   }
	
	   if( text != null ) {
	      a.add( text );
	   }
	
	}

	public Geometry view( WikiView view, Geometry geometry, TableComponent table ) {

		// The button uses a fixed icon file rather than the stored icon, and its action is
		// "create:" followed by the unescaped type.
		view.addButton( 
				geometry, 
				text, 
				"new_i1_16.gif",
				text, 
				"create:" + type, 
				table );
	
		return geometry.next();
	}

	/**
	 * Escapes a value for a single-quoted JavaScript string inside the onClick attribute:
	 * backslashes are doubled, quotes and < > & become \x hex escapes, and line breaks become \n
	 * and \r. Null becomes "null" through String.valueOf. Example: O'Hara becomes O\x27Hara.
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

	public void text( StringBuilder builder, Translator translator, boolean localize ) {

		builder.append( "[create:");

		// localize selects getCaption, otherwise getCaptionBack, both under "Document"; without a
		// translator the type is written as given.
		if ( translator != null ) {
			if ( localize ) {
				builder.append( translator.getCaption( "Document", type ) );
			} else {
				builder.append( translator.getCaptionBack( "Document", type ) );
			}
		} else {
			builder.append( type );
		}

		if ( text != null ) {
			builder.append( ";text:" ).append( text );
		}
		
		if ( icon != null ) {
			builder.append( ";icon:").append( icon );
		}

		builder.append( "]" );
	}	
}
