/*
 * Places an image field in a wiki view and writes [image] or [image:name] markup; its HTML output
 * is empty.
 */
package com.cyteto.v20.gui.wiki.old;

import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.view.TableComponent;
import com.cyteto.v20.gui.wiki.WikiView;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.util.html.Html;
import com.cyteto.v20.util.html.Tag;

public class Image implements Element {

	private String name;
	
	public Image() {
	}
	
	public Image( String name ) {
		this.name = name;
	}

	@Override
	public void html( Html html ) {
	}

	@Override
	public void html( Tag tag ) {
	}	
	
	public Geometry view( WikiView view, Geometry geometry, TableComponent table ) {

		// Each call builds a fresh field name from the page's createId and adds a type-code-0
		// value under it. It flags the value with the "Image" property and, when a name is set,
		// with "ImageName", before adding the field.
		String fieldName = "Image" + view.getWikiPage().createId();
		view.getDocument().addValue( fieldName, (byte) 0 );
		view.getDocument().setProperty( fieldName, "Image", true );
		
		if( this.name != null ) {
			view.getDocument().setProperty( fieldName, "ImageName", name );
		}
		
		view.addField( geometry, fieldName, table );
		
		return geometry.next();
		
	}

	public void text( StringBuilder builder, Translator translator, boolean localize ) {

		builder.append( "[image");
		if( name != null ) {
			builder.append( ":" ).append( name );
		}
		builder.append( "]" );
	}	
	
}
