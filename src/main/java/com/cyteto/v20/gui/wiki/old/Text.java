/*
 * Plain text: HTML output puts it in a paragraph through Html or adds it straight to a Tag, the
 * view shows it as a label, and text writes it with no markup.
 */
package com.cyteto.v20.gui.wiki.old;

import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.view.TableComponent;
import com.cyteto.v20.gui.wiki.WikiView;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.util.html.Html;
import com.cyteto.v20.util.html.Tag;

public class Text implements Element {

	private String text;
	
	public Text() {
	}
	
	public Text( String text ) {
		this.text = text;
	}
	
	@Override
	public void html( Html html ) {
	      Tag p = html.p();
	      p.add( text );
	      p.end();
	}
	
	@Override
	public void html( Tag tag ) {
		tag.add( text );
	}	

	public Geometry view( WikiView view, Geometry geometry, TableComponent table ) {

		// A Text made with the no-argument constructor has null text, so the view draws a "<br>"
		// label and text appends nothing.
		if( text != null ) {
			view.addLabel( geometry, text, table );
		} else {
			view.addLabel( geometry, "<br>", table );
		}
		
		return geometry.next();
	}

	public void text( StringBuilder builder, Translator translator, boolean localize ) {
		if( text != null ) {
			builder.append( text ).append( "" );
		}
	}	
	
	@Override
	public String toString() {
		return text;
	}
}
