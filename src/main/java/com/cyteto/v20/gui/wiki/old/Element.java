/*
 * Contract for wiki page elements: view lays the element out in a table and returns the geometry
 * for the next one, text writes wiki markup, and the two html overloads write HTML.
 */
package com.cyteto.v20.gui.wiki.old;

import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.view.TableComponent;
import com.cyteto.v20.gui.wiki.WikiView;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.util.html.Html;
import com.cyteto.v20.util.html.Tag;

public interface Element {

	Geometry view( WikiView view, Geometry geometry, TableComponent table );
	void text( StringBuilder builder, Translator translator, boolean localize );
	void html( Html html );
	void html( Tag tag );
	
}
