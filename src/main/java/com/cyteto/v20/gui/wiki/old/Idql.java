/*
 * Holds a named query text, appended piece by piece through add. It draws nothing and writes no
 * HTML, and view returns the geometry unchanged, so it takes no layout cell.
 */
package com.cyteto.v20.gui.wiki.old;

import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.view.TableComponent;
import com.cyteto.v20.gui.wiki.WikiView;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.util.html.Html;
import com.cyteto.v20.util.html.Tag;

public class Idql implements Element {

	private String name;
	private String idql = "";
	
	public Idql() {
	}

	public Idql( String name ) {
		this.name = name;
	}	
		
	public String getName() {
		return name;
	}
	
	public String getIdql() {
		return idql;
	}

	public void add( String idql ) {
		this.idql = this.idql + idql;
	}

    @Override
	public void html( Html html ) {
	}
	
	@Override
	public void html( Tag tag ) {
	}	

    @Override
	public Geometry view( WikiView view, Geometry geometry, TableComponent table ) {
		return geometry;
	}

    @Override
	public void text( StringBuilder builder, Translator translator, boolean localize ) {
		// For name q and text x this writes "[idql:q]\nx\n[idql]\n"; an instance made without a
		// name writes "null" as the name.
		builder.append( "[idql:" ).append( name ).append( "]\n" ).append( idql ).append( "\n[idql]\n" );
	}

}
