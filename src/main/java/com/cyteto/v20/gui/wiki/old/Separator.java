/*
 * A horizontal rule: the view draws an "<hr>" label and advances to the next cell, while text and
 * toString both give a row of ten dashes; its HTML output is empty.
 */
package com.cyteto.v20.gui.wiki.old;

import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.view.TableComponent;
import com.cyteto.v20.gui.wiki.WikiView;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.util.html.Html;
import com.cyteto.v20.util.html.Tag;

public class Separator implements Element {
	
	@Override
	public void html( Html html ) {
	}	
	
	@Override
	public void html( Tag tag ) {
	}

	public Geometry view( WikiView view, Geometry geometry, TableComponent table ) {

		view.addLabel( geometry, "<hr>", table );
	
		return geometry.next();
	}

	public void text( StringBuilder builder, Translator translator, boolean localize ) {

		builder.append( "----------" );
	}	
	
	@Override
	public String toString() {
		return "----------";
	}
}
