/*
 * Groups child elements under a collapsible caption. view nests them in a table of their own, and
 * text wraps their markup between two identical [fieldset:name] markers, the second followed by a
 * newline.
 */
package com.cyteto.v20.gui.wiki.old;

import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.view.TableComponent;
import com.cyteto.v20.gui.wiki.WikiView;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.util.html.Html;
import com.cyteto.v20.util.html.Tag;

import java.util.ArrayList;
import java.util.List;

public class Fieldset implements Element {

	private String name;
	private List<Element> elements = new ArrayList<Element>();

	public Fieldset( String name ) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
	
	public List<Element> getElements() {
		return elements;
	}

	public void add( Element element ) {
		elements.add( element );
	}
	
	public int size() {
		return elements.size();
	}

    @Override
	public void html( Html html ) {
	}	
	
	@Override
	public void html( Tag tag ) {
	}	

    @Override
	public Geometry view( WikiView view, Geometry geometry, TableComponent table ) {
		
		// The nested table's key is built from the outer position, for example "2-3" for x 2 and y
		// 3.
		TableComponent fieldset =
				view.addTable( geometry.getX() + "-" + geometry.getY(), geometry, table );
		fieldset.setToggleCaption( name );

		// Children lay out on a fresh geometry: two spacers fill the first row, then newLine
		// starts the children on the next row, and each child gets the geometry the previous one
		// returned.
		Geometry g = new Geometry();
		view.addSpace( g, fieldset );
		g = g.next();
		view.addSpace( g, fieldset );
		g = g.newLine();
		
		for( Element element : elements ) {
			g = element.view( view, g, fieldset );	
		}

		// The outer layout moves to a new line however many children there are.
		return geometry.newLine();
	}

    @Override
	public void text(StringBuilder builder, Translator translator, boolean localize) {
		builder.append( "[fieldset:" ).append( name ).append( "]" );
		for( Element element : elements ) {
			element.text( builder, translator, localize );
		}
		builder.append( "[fieldset:" ).append( name ).append( "]\n" );
	}

}
